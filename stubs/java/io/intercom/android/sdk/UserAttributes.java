// Stand-in for Intercom's UserAttributes: the custom attributes given to Intercom.client().updateUser.
package io.intercom.android.sdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UserAttributes {
    private final Map<String, Object> customAttributes;

    private UserAttributes(Map<String, Object> customAttributes) {
        this.customAttributes = Collections.unmodifiableMap(customAttributes);
    }

    Map<String, Object> getCustomAttributes() {
        return customAttributes;
    }

    @Override
    public String toString() {
        return "UserAttributes" + customAttributes;
    }

    public static final class Builder {
        private final Map<String, Object> customAttributes = new HashMap<>();

        public Builder() {
        }

        public Builder withCustomAttributes(Map<String, ?> attributes) {
            if (attributes != null) {
                customAttributes.putAll(attributes);
            }
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(new HashMap<>(customAttributes));
        }
    }
}
