package com.zalmefen.wellevex.blehelperlibrary;

public final class R {
    public static final class xml {
        public static final int file_provider_paths = 0x7f050000;
    }
    public static final class string {
        public static final int app_name = 0x7f030000;
        public static final int dfu_action_abort = 0x7f030001;
        public static final int dfu_channel_description = 0x7f030002;
        public static final int dfu_channel_name = 0x7f030003;
        public static final int dfu_service_title = 0x7f030004;
        public static final int dfu_status_aborted = 0x7f030005;
        public static final int dfu_status_aborted_msg = 0x7f030006;
        public static final int dfu_status_aborting = 0x7f030007;
        public static final int dfu_status_completed = 0x7f030008;
        public static final int dfu_status_completed_msg = 0x7f030009;
        public static final int dfu_status_connecting = 0x7f03000a;
        public static final int dfu_status_connecting_msg = 0x7f03000b;
        public static final int dfu_status_disconnecting = 0x7f03000c;
        public static final int dfu_status_disconnecting_msg = 0x7f03000d;
        public static final int dfu_status_error = 0x7f03000e;
        public static final int dfu_status_error_msg = 0x7f03000f;
        public static final int dfu_status_foreground_content = 0x7f030010;
        public static final int dfu_status_foreground_title = 0x7f030011;
        public static final int dfu_status_initializing = 0x7f030012;
        public static final int dfu_status_starting = 0x7f030013;
        public static final int dfu_status_starting_msg = 0x7f030014;
        public static final int dfu_status_switching_to_dfu = 0x7f030015;
        public static final int dfu_status_switching_to_dfu_msg = 0x7f030016;
        public static final int dfu_status_uploading = 0x7f030017;
        public static final int dfu_status_uploading_msg = 0x7f030018;
        public static final int dfu_status_uploading_part = 0x7f030019;
        public static final int dfu_status_validating = 0x7f03001a;
        public static final int dfu_status_validating_msg = 0x7f03001b;
        public static final int dfu_unknown_name = 0x7f03001c;
    }
    public static final class drawable {
        public static final int ic_action_notify_cancel = 0x7f010001;
        public static final int ic_stat_notify_dfu = 0x7f010002;
    }
}
