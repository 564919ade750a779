package com.brabenor.reading.tv;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int brand = 0x7f040000;
        public static int discover_portrait = 0x7f040014;
        public static int tv_banner = 0x7f040023;
        public static int tv_launcher_banner = 0x7f040024;
        public static int wy_opening_poster = 0x7f040025;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int wy_opening = 0x7f090001;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0000;
        public static int gcm_defaultSenderId = 0x7f0a0013;
        public static int google_api_key = 0x7f0a0014;
        public static int google_app_id = 0x7f0a0015;
        public static int google_crash_reporting_api_key = 0x7f0a0016;
        public static int google_storage_bucket = 0x7f0a0017;
        public static int project_id = 0x7f0a0018;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_WYReaderTV = 0x7f0b0005;

        private style() {
        }
    }
}
