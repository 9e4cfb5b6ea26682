package com.service.billing;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int bil_Canceled = 2131624004;
    }
}
