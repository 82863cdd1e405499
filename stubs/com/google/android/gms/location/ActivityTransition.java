// Sustituto de Google Play services (servicio del dispositivo): constantes con sus valores reales.
package com.google.android.gms.location;

public final class ActivityTransition {

    public static final int ACTIVITY_TRANSITION_ENTER = 0;
    public static final int ACTIVITY_TRANSITION_EXIT = 1;

    private ActivityTransition() { }

    public static final class Builder {

        /**
         * Ignores its argument, unlike Play services.
         */
        public Builder setActivityType(int tipo) { return this; }

        public Builder setActivityTransition(int transicion) { return this; }

        public ActivityTransition build() { return new ActivityTransition(); }
    }
}
