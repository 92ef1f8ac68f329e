/*
 * Loads the medicine catalog through DataManager and sorts it with draft cards first and each
 * group alphabetical by title, ignoring case. The sorted list is kept in the model and passed to
 * the listener. A null catalog is dropped silently, with no field change and no callback.
 */
package com.LansaZa.ufapp.model;

import android.content.Context;
import android.support.annotation.Nullable;

import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.utils.DataManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CatalogFragmentModel {
    public interface CatalogFragmentModelListener {
        void runGetCatalogCallback(@Nullable List<MedicineCard> medicineCards);
    }

    private Context context;
    private CatalogFragmentModelListener cfmListener;

    private List<MedicineCard> medicineCardList;

    public CatalogFragmentModel(Context c, CatalogFragmentModelListener cfml) {
        context = c;
        cfmListener = cfml;
    }

    public void setMedicineCardList(List<MedicineCard> l) {
        medicineCardList = l;
    }

    public void getCatalog() {
        DataManager.current().getMedicineCatalog(context, new DataManager.GetMedicineCatalogListener() {
            @Override
            public void runMedicineCatalogCallback(@Nullable List<MedicineCard> mc) {
                if (mc != null) {
                    Collections.sort(mc, new Comparator<MedicineCard>() {
                        @Override
                        public int compare(MedicineCard c1, MedicineCard c2) {
                            // Every card needs a non-null title, or this comparison throws during
                            // the sort.
                            return c1.getTitle().compareToIgnoreCase(c2.getTitle());
                        }
                    });
                    // Collections.sort is stable, so ordering by draft flag after the title sort
                    // keeps titles alphabetical within each group; e.g. non-draft A and drafts b,
                    // c go A, b, c after the first sort and b, c, A after this one.
                    Collections.sort(mc, new Comparator<MedicineCard>() {
                        @Override
                        public int compare(MedicineCard c1, MedicineCard c2) {
                            return c1.isDraft() && !c2.isDraft() ? -1 : !c1.isDraft() && c2.isDraft() ? 1 : 0;
                        }
                    });
                    medicineCardList = mc;
                    if (cfmListener != null)
                        cfmListener.runGetCatalogCallback(mc);
                }
            }
        });
    }
}
