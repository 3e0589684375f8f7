/*
 * Stand-in for the support library's PreferenceViewHolder, which no registry here serves: holds a
 * preference's bound view.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {

    /**
     * Finds views afresh each time; the library caches them by id.
     */
    private final View itemView;

    PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
