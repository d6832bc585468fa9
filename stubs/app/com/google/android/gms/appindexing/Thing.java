// Stand-in for Google app indexing's Thing (not served here): the builder takes a name and an
// address, and the thing carries nothing, as the indexing stand-in does nothing with it.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Thing {

    public static class Builder {

        public Builder setName(String name) {
            return this;
        }

        public Builder setUrl(Uri url) {
            return this;
        }

        public Thing build() {
            return new Thing();
        }
    }
}
