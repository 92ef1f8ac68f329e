/*
 * Shows the dose calculator for one MedicineCard inside ProductActivity. The card and the selected
 * segment id come from the "MedicineExtra" and "SegmentToOpen" arguments on first creation, and
 * from the same keys in the saved state afterwards. onSaveInstanceState writes those keys back.
 * Picking a segment updates chosenSegmentId, logs analytics and records the segment id in a stored
 * string set. The calc button sends the card and the current segment to CalcResultActivity. The
 * plate click and the edit-text focus changes call into the host, which is cast to
 * ProductActivity, so this fragment only works inside that activity.
 */
package com.LansaZa.ufapp.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.LansaZa.ufapp.Analytics;
import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.activities.CalcResultActivity;
import com.LansaZa.ufapp.activities.ProductActivity;
import com.LansaZa.ufapp.impls.ICalcSegment;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.pojo.ProductActivityMode;
import com.LansaZa.ufapp.view.ProductCalcView;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

public class ProductCalcFragment extends ScreenFragment {

    private MedicineCard medicineCard;
    private int chosenSegmentId;
    private ProductCalcView productCalcView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Bundle bundle = getArguments();
            medicineCard = (MedicineCard) bundle.getSerializable("MedicineExtra");
            // If the arguments have no "SegmentToOpen" key, getInt yields 0.
            chosenSegmentId = bundle.getInt("SegmentToOpen");
        } else {
            medicineCard = (MedicineCard) savedInstanceState.getSerializable("MedicineExtra");
            chosenSegmentId = savedInstanceState.getInt("SegmentToOpen");
        }
        // Logged on every onCreate, including recreation after a configuration change.
        Analytics.logEvent(Analytics.Event.SegueCardWithCalculator, medicineCard.getTitle());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        productCalcView = (ProductCalcView) inflater.inflate(R.layout.fragment_product_calc, container, false);

        ProductCalcView.SegmentChosenListener listener = new ProductCalcView.SegmentChosenListener() {
            @Override
            public void runSegmentChosenCallback(final int segmentId) {
                // The choice is kept here so the calc button and the saved state both use the most
                // recent segment.
                chosenSegmentId = segmentId;
                // Finds the first calc segment of the card whose id equals the picked id.
                ICalcSegment segment = CollectionUtils.find(medicineCard.getCalcSegments(), new Predicate<ICalcSegment>() {
                    @Override
                    public boolean evaluate(ICalcSegment object) {
                        return object.getId() == segmentId;
                    }
                });
                Analytics.logEvent(Analytics.Event.ItemSegmentPicked, medicineCard.getTitle());

                // statistics data
                SharedPreferences sharedPreferences = ProductCalcFragment.this.getActivity().getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
                // copy the stored set; the instance returned by SharedPreferences must not be modified
                Set<String> chosenSegmentsSet = new HashSet<String>(sharedPreferences.getStringSet("StatisticsChosenSegmentsSet", new HashSet<String>()));
                // The set keeps distinct ids as strings. For example, picking segments 3, 5 and
                // then 3 again leaves {"3","5"} stored.
                chosenSegmentsSet.add(String.valueOf(segment.getId()));
                sharedPreferences.edit().putStringSet("StatisticsChosenSegmentsSet", chosenSegmentsSet).apply();
            }
        };

        ProductCalcView.CalcButtonPressedListener calcButtonPressedListener = new ProductCalcView.CalcButtonPressedListener() {
            @Override
            public void runCalcButtonPressedCallback() {
                Bundle bundle = new Bundle();
                bundle.putSerializable("MedicineCard", medicineCard);
                bundle.putInt("CalcSegmentId", chosenSegmentId);
                // The result screen receives the card and the segment under different keys
                // ("MedicineCard", "CalcSegmentId") from the ones this fragment reads.
                fragmentHost.goTo(CalcResultActivity.class, bundle);
            }
        };

        // The view is given the current chosenSegmentId, so after recreation it reopens the
        // segment that was last picked.
        productCalcView.initWithData(medicineCard, chosenSegmentId, listener, calcButtonPressedListener);

        productCalcView.setProductPlateClickListener(new ProductCalcView.ProductPlateClickListener() {
            @Override
            public void onClick() {
                ((ProductActivity) attachedActivity).setProductMode(ProductActivityMode.DESCRIPTION);
            }
        });

        productCalcView.setEditTextFocusListener(new ProductCalcView.EditTextFocusListener() {
            @Override
            public void gotFocus() {
                ((ProductActivity) attachedActivity).showEditTextOverlay();
            }

            @Override
            public void lostFocus() {
                ((ProductActivity) attachedActivity).hideEditTextOverlay();

                // Losing focus also hides the soft keyboard for this view's window.
                // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
                InputMethodManager imm = (InputMethodManager)
                        attachedActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(productCalcView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            }
        });
        return productCalcView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves under the same keys onCreate reads from savedInstanceState, so a recreated
        // fragment restores the card and the segment.
        outState.putSerializable("MedicineExtra", medicineCard);
        outState.putInt("SegmentToOpen", chosenSegmentId);
    }
}
