/*
 * Holds the in-app billing data for the UI and forwards purchase requests to BillingRepository.
 * The Factory builds the repository from a LocalBillingDb and AppExecutors, then gives that same
 * repository to the private constructor. The constructor opens the repository's data-source
 * connections and onCleared closes them, so the connections follow the ViewModel's lifetime. The
 * two LiveData fields are fetched once in the constructor and returned unchanged by the getters.
 */
package com.vt.software.converter2d3dfree.billing;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.vt.software.converter2d3dfree.billing.billingrepo.BillingRepository;
import com.vt.software.converter2d3dfree.billing.billingrepo.localdb.AdvancedFunction;
import com.vt.software.converter2d3dfree.billing.billingrepo.localdb.AugmentedSkuDetails;
import com.vt.software.converter2d3dfree.billing.billingrepo.localdb.LocalBillingDb;
import com.vt.software.converter2d3dfree.billing.db.AppExecutors;

import java.util.List;

public class BillingViewModel extends AndroidViewModel {
    private BillingRepository billingRepository;
    private LiveData<AdvancedFunction> advancedFunctionLiveData;
    private LiveData<List<AugmentedSkuDetails>> augmentedSkuDetailsLiveData;

    /**
     * Private, so instances come only from Factory.create.
     */
    private BillingViewModel(@NonNull Application application,
                             BillingRepository billingRepository) {
        super(application);
        this.billingRepository = billingRepository;
        // sign up for updates
        this.billingRepository.startDataSourceConnections();
        // get LiveData references
        advancedFunctionLiveData = this.billingRepository.getAdvencedFunctionLiveData();
        augmentedSkuDetailsLiveData = this.billingRepository.getAugmentedSkuList();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Matches startDataSourceConnections in the constructor; without it the connections stay
        // open after the owner is gone.
        billingRepository.endDataSourceConnections();
    }

    public LiveData<List<AugmentedSkuDetails>> getAugmentedSkuDetailsLiveData() {
        return augmentedSkuDetailsLiveData;
    }
    public LiveData<AdvancedFunction> getAdvancedFunctionLiveData() {
        return advancedFunctionLiveData;
    }

    /**
     * The repository is built when the factory is constructed, even if the provider already holds
     * a ViewModel and never calls create.
     */
    public static class Factory extends ViewModelProvider.NewInstanceFactory {
        private final Application mApplication;
        private final BillingRepository mRepository;

        public Factory(Application application) {
            this.mApplication = application;
            AppExecutors appExecutors = new AppExecutors();
            LocalBillingDb db = LocalBillingDb.getInstance(application.getApplicationContext(),
                    appExecutors);
            mRepository = BillingRepository.getInstance(db, application);
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            //noinspection unchecked
            return (T) new BillingViewModel(mApplication, mRepository);
        }
    }

    /**
     * Package-private; MakePurchaseFragment calls it with its host activity.
     */
    void makePurchase(Activity activity, AugmentedSkuDetails augmentedSkuDetails) {
        billingRepository.launchBillingFlow(activity, augmentedSkuDetails);
    }
}
