// Stand-in for Google app indexing's Action (not served here): a type, an object and a status.
package com.google.android.gms.appindexing;

public class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

    private final String type;
    private Thing object;
    private String status;

    private Action(String type) {
        this.type = type;
    }

    public static class Builder {

        private final Action action;

        public Builder(String type) {
            action = new Action(type);
        }

        public Builder setObject(Thing object) {
            action.object = object;
            return this;
        }

        public Builder setActionStatus(String status) {
            action.status = status;
            return this;
        }

        public Action build() {
            return action;
        }
    }
}
