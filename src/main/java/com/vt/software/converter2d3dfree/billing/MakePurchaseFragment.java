/*
 * Lists the purchasable in-app items in a RecyclerView and starts a purchase when one is tapped.
 * onCreate gets the activity-scoped BillingViewModel, onCreateView inflates the layout, and
 * onViewCreated wires the list. A tap runs through SkuDetailsClickCallback, onPurchase and
 * BillingViewModel.makePurchase to the repository's billing flow. The adapter's list is replaced
 * each time the ViewModel's item LiveData emits.
 */
package com.vt.software.converter2d3dfree.billing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vt.software.converter2d3dfree.R;
import com.vt.software.converter2d3dfree.billing.adapters.SkuDetailsAdapter;
import com.vt.software.converter2d3dfree.billing.adapters.SkuDetailsClickCallback;
import com.vt.software.converter2d3dfree.billing.billingrepo.localdb.AugmentedSkuDetails;

import java.util.List;

public class MakePurchaseFragment extends Fragment {
    static final String TAG = "MakePurchaseFragment";
    private BillingViewModel billingViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // To have the viewModel survive screen rotations, we make it
        // scoped to the activity instead of the fragment
        BillingViewModel.Factory factory = new BillingViewModel.Factory(requireActivity()
                .getApplication());

        // The provider calls the factory only when the activity has no stored BillingViewModel
        // yet; otherwise the existing one is returned.
        billingViewModel = new ViewModelProvider(requireActivity(), factory)
                .get(BillingViewModel.class);

    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.inapp_inventory);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        SkuDetailsClickCallback inapp= new SkuDetailsClickCallback() {
            @Override
            public void onClick(AugmentedSkuDetails item) {
                onPurchase(view, item);
            }
        };

        final SkuDetailsAdapter inappAdapter = new SkuDetailsAdapter(inapp);
        recyclerView.setAdapter(inappAdapter);

        // Observing with the view's lifecycle owner drops the observer when the view is destroyed,
        // so a recreated view does not stack a second observer.
        billingViewModel.getAugmentedSkuDetailsLiveData()
                .observe(this.getViewLifecycleOwner(), new Observer<List<AugmentedSkuDetails>>() {
                    @Override
                    public void onChanged(List<AugmentedSkuDetails> augmentedSkuDetails) {
                        inappAdapter.setSkuDetailsList(augmentedSkuDetails);
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_make_purchase,
                container, false);

        return view;
    }

    private void onPurchase(View view, AugmentedSkuDetails item) {
        // The activity is passed because the billing flow is launched from it.
        billingViewModel.makePurchase(requireActivity(), item);
    }
}
