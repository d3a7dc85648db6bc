/*
 * Builds the two view models the app asks for, each around a list factory made from the
 * application and the shared PhotogrammApplication.executor. Any other class is rejected with
 * IllegalArgumentException.
 */
package at.garmevan.fanplayphotogram;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import at.garmevan.fanplayphotogram.events.EventListFactory;
import at.garmevan.fanplayphotogram.events.EventViewModel;
import at.garmevan.fanplayphotogram.photo.WinnerListFactory;
import at.garmevan.fanplayphotogram.photo.WinnerViewModel;

//TODO make generic for reuse
public class ViewModelFactory implements ViewModelProvider.Factory {
    private PhotogrammApplication app;

    public ViewModelFactory(PhotogrammApplication app) {
        this.app = app;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Matching uses exact class equality, so subclasses of either model are rejected too. The
        // unchecked cast holds because the created type equals modelClass.
        if (WinnerViewModel.class.equals(modelClass)) {
            WinnerListFactory winnersFactory = new WinnerListFactory(app, PhotogrammApplication.executor);
            return (T) new WinnerViewModel(winnersFactory);
        } else if (EventViewModel.class.equals(modelClass)) {
            EventListFactory eventsFactory = new EventListFactory(app, PhotogrammApplication
                    .executor);
            return (T) new EventViewModel(eventsFactory);
        } else {
            throw new IllegalArgumentException("unsupported modelClass: " + modelClass.getName());
        }
    }
}
