/*
 * Groups shared string and integer keys into nested static classes by use: site URL builders,
 * script-side names, permission request codes, preference keys, push data keys, intent extras and
 * messenger identifiers. The URL strings are built once, when the URL class is first initialized,
 * by putting a short language code into a path template.
 */
package com.dalvovio.oneworld.common;

public class Constants {

    public static class FORMAT {
        /**
         * String.format fills %s with a value to produce the prefixed form.
         */
        public static final String USER_ORIGIN = "m_%s";
    }

    public static class URL {

        private static final String SCHEME = "https://";
        private static final String HOST = "www.ticketportal.example/";
        /**
         * Each code is the first path segment of the site for one language; for example KO gives
         * the segment mko.
         */
        private static final String KO = "mko";
        private static final String TH = "mth";
        private static final String CN = "mcn";
        private static final String HK = "mhk";
        private static final String VN = "mvn";
        private static final String ID = "mid";
        private static final String RU = "mru";
        private static final String EN = "men";
        private static final String JP = "mjp";
        private static final String AE = "mae";

        public static String MAIN = SCHEME+HOST;
        /**
         * The %s takes one of the codes above, so MAIN_KO is SCHEME, then HOST, then
         * mko/main/main.do followed by its query.
         */
        public static final String MAIN_FORMAT = SCHEME+HOST+"%s/main/main.do?cmnx=1";

        public static String MAIN_KO = String.format(MAIN_FORMAT, KO);
        public static String MAIN_TH = String.format(MAIN_FORMAT, TH);
        public static String MAIN_CN = String.format(MAIN_FORMAT, CN);
        public static String MAIN_HK = String.format(MAIN_FORMAT, HK);
        public static String MAIN_VN = String.format(MAIN_FORMAT, VN);
        public static String MAIN_ID = String.format(MAIN_FORMAT, ID);
        public static String MAIN_RU = String.format(MAIN_FORMAT, RU);
        public static String MAIN_EN = String.format(MAIN_FORMAT, EN);
        public static String MAIN_JP = String.format(MAIN_FORMAT, JP);
        public static String MAIN_AE = String.format(MAIN_FORMAT, AE);

        /**
         * Uses the same substitution as MAIN_FORMAT, but points at the ticket page under each
         * language segment.
         */
        public static final String MY_PAGE_FORMAT = SCHEME+HOST+"%s/myPage/ticket.do?cmnx=62";

        public static String MY_PAGE_KO = String.format(MY_PAGE_FORMAT, KO);
        public static String MY_PAGE_TH = String.format(MY_PAGE_FORMAT, TH);
        public static String MY_PAGE_CN = String.format(MY_PAGE_FORMAT, CN);
        public static String MY_PAGE_HK = String.format(MY_PAGE_FORMAT, HK);
        public static String MY_PAGE_VN = String.format(MY_PAGE_FORMAT, VN);
        public static String MY_PAGE_ID = String.format(MY_PAGE_FORMAT, ID);
        public static String MY_PAGE_RU = String.format(MY_PAGE_FORMAT, RU);
        public static String MY_PAGE_EN = String.format(MY_PAGE_FORMAT, EN);
        public static String MY_PAGE_JP = String.format(MY_PAGE_FORMAT, JP);
        public static String MY_PAGE_AE = String.format(MY_PAGE_FORMAT, AE);
    }

    public static class JS {
        public static final String USER = "$user";
        public static final String USER_ORIGIN = "$userOrigin";
        public static final String PAGE_LANGUAGE = "$googlePageLang";

        /**
         * Unlike the other names here, this value is written as a complete call expression.
         */
        public static final String SHOW_LOGIN_LAYER = "appLoginOpen()";
    }

    public static class PERMISSION_REQUEST {
        /**
         * Distinct request codes let each permission result be matched to the request that raised
         * it.
         */
        public static final int SET_DEVICE = 1001;
        public static final int DOWNLOAD = 1002;
        public static final int FILE_PHOTO = 1003;
        public static final int FILE_CAMERA = 1004;
    }
    
    public static class PREFERENCES {
        /**
         * Preference key names; each must stay unique so stored values do not overwrite one
         * another.
         */
        public static final String SAVE_USER_ORIGIN = "save_user_origin";
        public static final String SAVE_LANGUAGE = "save_language";
        public static final String NEVER_SHOW_GUIDE = "never_show_guide";
        public static final String NEVER_SHOW_TUTORIAL = "never_show_tutorial";
    }

    public static class PUSH {
        /**
         * Key names for fields in push data.
         */
        public static final String MODE = "mode";
        public static final String MESSAGE_ID = "msgTag";
        public static final String MESSAGE_LABEL = "lCode";
        public static final String LINK = "link";
    }

    public static class INTENT {
        public static final String LINK = "link";
    }

    public static class KAKAO {
        /**
         * 카카오톡만 있는 패키지명
         */
        public static final String TALK_PACKAGE = "com.kakao.talk";

        /**
         * 카카오톡 Intent Scheme
         */
        public static final String SCHEME_TALK = "intent:kakaolink://";
    }
}
