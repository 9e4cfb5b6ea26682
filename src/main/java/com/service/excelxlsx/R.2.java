package com.service.excelxlsx;

public final class R {
    private R() {  }
}
