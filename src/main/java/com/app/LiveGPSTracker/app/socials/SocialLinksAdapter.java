/*
 * RecyclerView adapter over a list of social links. Each row's check box adds or removes its link
 * in selectedLinks, and the row's text shows the link's state in the posts for the current travel
 * and point. That state is computed from postData, travelId and pointId at bind time, so the
 * setters must run before rows are bound or be followed by a data change notice. getSelectedLinks
 * hands out a copy, so callers cannot alter the selection.
 */
package com.app.LiveGPSTracker.app.socials;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.socials.linkclasses.SocialLink;

import java.util.ArrayList;
import java.util.List;

/**
 * A row per social link: a check box to choose it and its publish state for this point.
 */
public class SocialLinksAdapter extends RecyclerView.Adapter<SocialLinksAdapter.ViewHolder> {
    private final Activity activity;
    private final ArrayList<SocialLink> socialLinks;
    private final boolean selectable;
    /**
     * Checked state is kept here rather than in the views, because rows are recycled. Link
     * equality decides membership.
     */
    private final ArrayList<SocialLink> selectedLinks = new ArrayList<>();
    private List<SocialsApi.PostPhoto> postData = new ArrayList<>();
    private int travelId = 0;
    private int pointId = 0;

    public SocialLinksAdapter(Activity activity, ArrayList<SocialLink> socialLinks, boolean selectable) {
        this.activity = activity;
        this.socialLinks = socialLinks;
        this.selectable = selectable;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final CheckBox check;
        private final TextView state;

        ViewHolder(View view) {
            super(view);
            check = (CheckBox) view.findViewById(R.id.social_check);
            state = (TextView) view.findViewById(R.id.social_state);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.social_link_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SocialLink link = socialLinks.get(position);
        // Clears the old listener first, so setChecked on a recycled row does not change the
        // selection of the link it showed before.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setText(link.getName());
        holder.check.setChecked(selectedLinks.contains(link));
        // When the adapter is not selectable, the box still shows the selection but cannot be
        // toggled.
        holder.check.setEnabled(selectable);
        holder.check.setOnCheckedChangeListener((button, checked) -> {
            // Removing before adding keeps a single entry per link if the box is checked again.
            selectedLinks.remove(link);
            if (checked) {
                selectedLinks.add(link);
            }
        });
        // Waiting, published or shared through the social's app, as the link stands in this point's posts.
        String[] states = activity.getResources().getStringArray(R.array.social_link_states);
        String state = "";
        for (SocialsApi.PostPhoto postPhoto : SocialsApi.getPostsForPoint(postData, travelId, pointId)) {
            for (SocialLink posted : postPhoto.getSelectedLinks()) {
                if (posted.equals(link)) {
                    // A post id above 0 picks states[1], below 0 states[2], and 0 states[0]; for
                    // example, post id 7 shows states[1]. The last matching post decides, and a
                    // link found in no post shows empty text.
                    state = states[posted.getPostId() > 0 ? 1 : posted.getPostId() < 0 ? 2 : 0];
                }
            }
        }
        holder.state.setText(state);
    }

    @Override
    public int getItemCount() {
        return socialLinks.size();
    }

    public void setTravelId(int travelId) { this.travelId = travelId; }
    public void setPointId(int pointId) { this.pointId = pointId; }
    public void setPostData(List<SocialsApi.PostPhoto> postData) { this.postData = postData; }

    public ArrayList<SocialLink> getSelectedLinks() {
        return new ArrayList<>(selectedLinks);
    }
}
