package com.wellevex.hwtechmods.resources;

public final class R {
    public static final class xml {
        public static final int file_provider_paths = 0x7f050000;
    }
}
