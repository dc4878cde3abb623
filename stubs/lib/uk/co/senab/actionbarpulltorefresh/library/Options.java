/*
 * Stand-in for the ActionBar-PullToRefresh library: the attacher's options (header transformer
 * and header layout), made with Options.Builder.
 */
package uk.co.senab.actionbarpulltorefresh.library;

public class Options {

    HeaderTransformer headerTransformer;
    int headerLayout;

    public static class Builder {

        private final Options options = new Options();

        public Builder headerTransformer(HeaderTransformer headerTransformer) {
            options.headerTransformer = headerTransformer;
            return this;
        }

        /**
         * Layout inflated as the header; 0 means no header.
         */
        public Builder headerLayout(int headerLayout) {
            options.headerLayout = headerLayout;
            return this;
        }

        public Options build() {
            if (options.headerTransformer == null) options.headerTransformer = new DefaultHeaderTransformer();
            return options;
        }
    }
}
