package com.meltavex.sdk.talk;

public final class R {
    public static final class attr {
    }
    public static final class string {
        public static int group_system_message=0x7f020004;
        public static int image=0x7f020001;
        public static int unknown_message=0x7f020003;
        public static int unknown_room=0x7f020002;
        public static int voice=0x7f020000;
    }
}
