// Stand-in for an on-device face detector's options and their builder a_2 (stubs/, see README):
// the options are kept, not interpreted.
package n8;

public final class e_2 {
    final int[] settings;

    e_2(int[] settings) {
        this.settings = settings;
    }

    public static final class a_2 {
        private final int[] settings = new int[4];

        public a_2 b(int value) {
            settings[0] = value;
            return this;
        }

        public a_2 c(int value) {
            settings[1] = value;
            return this;
        }

        public a_2 d(int value) {
            settings[2] = value;
            return this;
        }

        public a_2 e(int value) {
            settings[3] = value;
            return this;
        }

        public e_2 a() {
            return new e_2(settings.clone());
        }
    }
}
