package net.alsazo.app;

/** Accepts a location fix only when coordinates, accuracy and age are within bounds. */
public final class LocationPolicy {
    private LocationPolicy() {}

    /**
     * All bounds are inclusive, so accuracy 200 and age 60_000 ms still pass. NaN, infinite or
     * negative values never pass.
     */
    public static boolean usable(double lat, double lng, float accuracy, long ageMillis) {
        return Double.isFinite(lat) && Double.isFinite(lng)
                && lat >= -90.0 && lat <= 90.0 && lng >= -180.0 && lng <= 180.0
                && Float.isFinite(accuracy) && accuracy >= 0f && accuracy <= 200f
                && ageMillis >= 0L && ageMillis <= 60_000L;
    }
}
