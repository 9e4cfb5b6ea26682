package com.service.base;

public final class R {
    private R() {}

    public static final class string {
        public static final int base_contact_developer=0x7f100042;
        public static final int base_activityNotHandled=0x7f100041;
        public static final int base_error=0x7f100043;
        public static final int base_notSave1=0x7f100044;
        public static final int base_notSave2=0x7f100045;
        public static final int base_sep=0x7f100046;
        private string() {}
    }
}
