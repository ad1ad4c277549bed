/*
 * Stand-in for Firebase's FirebaseOptions (stubs/firebase, see README). Only the members the app
 * calls.
 */
package com.google.firebase;

/**
 * Keeps four Builder-set values and rejects an empty application id; unlike Firebase's class, this
 * stub has no getters.
 */
public final class FirebaseOptions {
    private final String applicationId, apiKey, gcmSenderId, projectId;

    private FirebaseOptions(Builder b) {
        applicationId = b.applicationId;
        apiKey = b.apiKey;
        gcmSenderId = b.gcmSenderId;
        projectId = b.projectId;
    }

    public static final class Builder {
        private String applicationId, apiKey, gcmSenderId, projectId;

        public Builder setApplicationId(String value) { applicationId = value; return this; }
        public Builder setApiKey(String value) { apiKey = value; return this; }
        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }
        public Builder setProjectId(String value) { projectId = value; return this; }

        public FirebaseOptions build() {
            if (applicationId == null || applicationId.isEmpty())
                throw new IllegalArgumentException("ApplicationId must be set.");
            return new FirebaseOptions(this);
        }
    }
}
