package at.garmevan.fanplayphotogram.photo;

// provides the shared winner view model
public interface ViewModelOwner {

    /**
     * Returns the WinnerViewModel whose winners, states and retry a caller should use.
     */
    WinnerViewModel getViewModel();

}
