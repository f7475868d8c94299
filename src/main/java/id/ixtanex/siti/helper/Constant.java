package id.ixtanex.siti.helper;

/**
 * Process-wide flags shared by the order screens and the step-checking service. Every flag starts
 * false.
 */
public class Constant {

    // Taxi form
    public static boolean isPickUpLocSet;
    public static boolean isDropOffLocSet;
    public static boolean isGettingPrice;

    // OnOrderActivity state
    public static boolean isOnOrderVisible;
    public static boolean isOrderFinding;
    public static boolean isOrderExpired;
    public static boolean isOrderAccepted;
    public static boolean isOrderOnTrip;
    public static boolean isOrderFinished;
    public static boolean isTrackingTaxi;
    public static boolean isMarkerPickAndDropSetted;
    public static boolean isDriverDataSetted;
    public static boolean isDataDriverFetchedToView;

    // One notification per step while OnOrderActivity is not visible
    public static boolean isNotifOrderFindingShow;
    public static boolean isNotifOrderExpiredShow;
    public static boolean isNotifOrderAcceptedShow;
    public static boolean isNotifOrderOnTripShow;
    public static boolean isNotifOrderFinishedShow;
}
