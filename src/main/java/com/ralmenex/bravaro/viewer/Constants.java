package com.ralmenex.bravaro.viewer;

    public class Constants {

        /**
         * All three URLs share one host and the sdkcore path. Only the svc query parameter
         * differs. The system property "bravaro.sdk" gives another sdkcore address, such as a
         * stand-in on this machine.
         */
        private static final String PUBLIC_SDK = System.getProperty("bravaro.sdk", "https://sdk.fleet-service.example/publicsdk/sdkcore");
        public static final String PUBLIC_SDK_GET_SERVERS = PUBLIC_SDK + "?svc=getBravaroServers&mask=3";

        /**
         * Step1 sends the phone number and Step2 sends the SMS code, so they are called in that
         * order.
         */
        public static final String SEND_PHONE_NUMBER_URL = PUBLIC_SDK + "?svc=updatePhoneStep1";
        public static final String SEND_SMS_CODE_URL = PUBLIC_SDK + "?svc=updatePhoneStep2";

        public static final String SHOW_ZOOM_BUTTONS = "show_zoom_buttons";
        public static final String SHOW_COMPASS_AND_ROTATION = "show_compass_and_rotation";
        public static final String SHOW_GEOFENCES_NAME = "show_geofences_name";
        public static final String SHOW_GEOFENCES = "show_geofences";
        public static final String SHOW_DIRECTION_ARROW = "show_direction_arrow";
        public static final String SHOW_POI = "show_poi";

        public static final int ZOOM_LEVEL = 15;
    }
