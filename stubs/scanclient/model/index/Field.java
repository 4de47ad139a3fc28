/* Stand-in for the scan client's index field model, which can't be had here. */
package scanclient.model.index;

public class Field {

    /** An entry of a list field: the value that is stored and the description that is shown. */
    public static class FieldListItem implements java.io.Serializable {

        private final String value;
        private final String description;

        public FieldListItem(String value, String description) {
            this.value = value;
            this.description = description;
        }

        public String getValue() {
            return value;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
