/*
 * Shows the user's configured social links for one travel point and publishes the point's name,
 * description and image to the ones selected. onCreateView reads the arguments packed by
 * newInstance, builds the adapter over the social list and wires the publish button. That button
 * drops selected links that the point's earlier posts already carry, flags those earlier posts for
 * immediate sending, creates a new post for whatever links remain and opens the Instagram dialog.
 * The Instagram launcher's result can then chain to the Facebook dialog. The view model's post
 * data feeds the adapter, and a PostWorker broadcast reloads that data and re-enables the button.
 */
package com.app.LiveGPSTracker.app.socials;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.App_Application;
import com.app.LiveGPSTracker.app.Commons;
import com.app.LiveGPSTracker.app.TravelManager;
import com.app.LiveGPSTracker.app.socials.linkclasses.SocialLink;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PublishFragment extends Fragment {
    /**
     * Runtime class name, used as the log tag by every Logger call here.
     */
    private final String Tag = getClass().getName();
    private View mView;
    private RelativeLayout mainLayout;

    private Button undoButton;
    private Button saveButton;
    private CardView settingsButton;
    private RecyclerView socialRV;
    private ArrayList<SocialLink> socialLinks;
    private SocialLinksAdapter socialLinksAdapter;
    /**
     * These defaults stay in place when the arguments lack a key, so travel and point ids fall
     * back to 0.
     */
    private String pointName = "";
    private String pointDesc = "";
    private String imageFile = "";
    private File imagePath;
    private int travelId = 0;
    private int pointId = 0;
    private TextView title;
    private TravelManager travelManager;
    /**
     * Set by the publish click from openInstagramDialog and read later by the Instagram launcher
     * callback, so it carries the pending post across the external activity.
     */
    private SocialsApi.FacebookData data;
    /**
     * Registered as a field initializer so registration happens before the fragment is created, as
     * the Activity Result API requires. The result code is not checked, so the callback runs
     * however the launched activity ended.
     */
    private ActivityResultLauncher<Intent> instagramLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                //Check if need open facebook dialog
                if(data != null){
                    //Read selected Facebook link
                    SocialLink selectedFacebookLink = (data.selectedLinks != null) ? SocialsApi.getFacebookLink(data.selectedLinks) : null;
                    //Open Facebook
                    if (selectedFacebookLink != null){
                        Logger.v(Tag, "Start facebook dialog.", false);
                        // The Instagram link is written first, and the Facebook dialog is opened
                        // from the callback passed to that write rather than directly.
                        SocialsApi.writeToPublishDb(requireActivity(),
                                data.postPhoto,
                                SocialsApi.getInstagramLink(data.selectedLinks),
                                -1,
                                () -> {
                                    SocialsApi.openFacebookDialog(requireActivity(),
                                            data.postPhoto,
                                            data.selectedLinks,
                                            data.needFinish);
                                });
                        //Otherwise save the post and stop the worker if it is not needed
                    } else if (data.postPhoto != null){
                        // With no Facebook link selected, the post is still recorded; the worker
                        // is removed in the callback only when the selected links no longer need
                        // it.
                        SocialsApi.writeToPublishDb(requireActivity(),
                                data.postPhoto,
                                SocialsApi.getInstagramLink(data.selectedLinks),
                                -1,
                                () -> {
                                    boolean needWorker = SocialsApi.isNeedWorkerRun(data.selectedLinks);
                                    if (!needWorker){
                                        SocialsApi.deletePostWorker(requireActivity());
                                    }
                                });
                    }
                }
            });
    private SocialViewModel socialViewModel;
    /**
     * After the socials settings screen returns, the links are read again. An empty result leaves
     * the screen as it was, so the settings button stays visible.
     */
    private ActivityResultLauncher<Intent> socialsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                //Read social list from settings
                ArrayList<SocialLink> newSocialList = SocialsApi.getSocialLinks(requireContext());
                Logger.v(Tag, "Set social list on activity result", false);
                //Update recycle view
                if (newSocialList.size() != 0){
                    // The list object passed to the adapter is refilled rather than reassigned
                    // before the adapter is notified.
                    socialLinks.clear();
                    socialLinks.addAll(newSocialList);
                    socialLinksAdapter.notifyDataSetChanged();
                    settingsButton.setVisibility(View.GONE);
                    saveButton.setVisibility(View.VISIBLE);
                }
            });
    /**
     * When PostWorker reports a published point, post data is reloaded and the publish button,
     * which the click handler disables while a worker runs, is enabled again.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PostWorker.PUBLISH_POINT_INTENT.equals(intent.getAction())){
                socialViewModel.loadPostPhotoData();
                saveButton.setEnabled(true);
            }
        }
    };

    public PublishFragment(){
    }

    /**
     * Packs the point's fields into arguments under the keys onCreateView reads back; "id" holds
     * the travel id, and the point's own id goes under "point_id".
     */
    public static PublishFragment newInstance(int travelId, TravelManager.TravelPoint travelPoint) {
        PublishFragment fragment = new PublishFragment();
        Bundle args = new Bundle();
        args.putString("name", travelPoint.getNamePoint());
        args.putString("desc", travelPoint.getDescPoint());
        args.putString("image", travelPoint.getImageFile());
        args.putInt("id", travelId);
        args.putInt("point_id", travelPoint.getId());
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //Init all view
        mView = inflater.inflate(R.layout.publish_socials_layout, container, false);
        mainLayout = mView.findViewById(R.id.socials_layout);
        // The provider is scoped to this fragment, so the view model and its post data outlive
        // view recreation.
        socialViewModel = new ViewModelProvider(this).get(SocialViewModel.class);
        mainLayout.setVisibility(View.VISIBLE);

        undoButton = mView.findViewById(R.id.btn_point_undo);
        saveButton = mView.findViewById(R.id.btn_point_save);
        socialRV = mView.findViewById(R.id.socials_recycler_view);
        settingsButton = mView.findViewById(R.id.settings_button);
        title = mView.findViewById(R.id.sc_title);

        //Read social list from settings
        socialLinks = SocialsApi.getSocialLinks(requireContext());

        //Init recycler view
        socialLinksAdapter = new SocialLinksAdapter(
                requireActivity(),
                socialLinks,
                true
        );

        socialRV.setLayoutManager(new LinearLayoutManager(requireActivity()));
        socialRV.setAdapter(socialLinksAdapter);

        //Hide undo button
        undoButton.setVisibility(View.GONE);

        //Set save button parameters
        saveButton.setText(R.string.publish_button);

        // The cast only works while the publish button sits in a LinearLayout; setMargins takes
        // pixel values.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) saveButton.getLayoutParams();
        params.setMargins(30, 0, 30, 0);
        saveButton.setLayoutParams(params);

        //Set title parameters
        title.setVisibility(View.GONE);

        //Get point data
        Bundle bundle = getArguments();
        // Each key is checked separately, so a partial bundle keeps the defaults for the missing
        // fields.
        if (bundle != null){
            if (bundle.containsKey("name")){
                pointName = bundle.getString("name", "");
            }
            if (bundle.containsKey("desc")){
                pointDesc = bundle.getString("desc", "");
            }
            if (bundle.containsKey("image")){
                imageFile = bundle.getString("image", "");
            }
            if (bundle.containsKey("id")){
                travelId = bundle.getInt("id", 0);
            }
            if (bundle.containsKey("point_id")){
                pointId = bundle.getInt("point_id", 0);
            }

            //Get point
            travelManager = App_Application.getInstance().getTravelManager();
            // The image path is resolved only when arguments exist; otherwise it stays null and a
            // publish click shows the file error toast.
            imagePath = travelManager.getImageFile(
                    travelManager.getTravelById(travelId),
                    imageFile);

            //Write log
            Logger.v(Tag, "Start publish fragment for point:" +
                    "\nID: " + travelId +
                    "\nName: " + pointName +
                    "\nDesc: " + pointDesc +
                    "\nImage: " + imageFile +
                    "\nImage path: " + imagePath, false);
        }

        //Pass point data to the adapter
        socialLinksAdapter.setTravelId(travelId);
        socialLinksAdapter.setPointId(pointId);

        //Init save button click event
        saveButton.setOnClickListener(view -> {
            //Read social links for select
            ArrayList<SocialLink> selectedLinks = socialLinksAdapter.getSelectedLinks();

            //Check selected links
            if (selectedLinks.size() != 0){
                // The post folder is created if absent; mkdir makes a single level and its result
                // is ignored.
                String postFolder = SocialsApi.getPostFolder(requireContext());
                File fileFolder = new File(postFolder);
                if (!fileFolder.exists()){
                    fileFolder.mkdir();
                }
                // A click with no selected links does nothing at all, not even a toast.
                if (imagePath != null){

                    //Get posts by current point
                    List<SocialsApi.PostPhoto> photoList = SocialsApi.getPostsForPoint(socialViewModel.getPostPhotoData().getValue(), travelId, pointId);
                    // Collects this point's earlier posts that have a link list, so they can be
                    // resent in one update.
                    List<SocialsApi.PostPhoto> updatedPhotoList = new ArrayList<>();

                    //Remove exists selected links
                    for (SocialsApi.PostPhoto postPhoto: photoList){
                        List<SocialLink> pointSelectedLinks = postPhoto.getSelectedLinks();
                        if (pointSelectedLinks != null){
                            // Walks backwards so removing an entry does not shift indices still to
                            // be visited. Instagram and Facebook links are never removed here, so
                            // they are posted again even when the point already has them.
                            for (int i = selectedLinks.size() - 1; i >= 0; i--) {
                                for (SocialLink socialLink : pointSelectedLinks) {
                                    // Example: the user selects VK and Instagram, and an earlier
                                    // post holds VK and Instagram. VK is removed from the
                                    // selection, Instagram stays, and a new post is created for
                                    // Instagram alone.
                                    if (socialLink.getSocialId() != SocialsApi.INSTAGRAM && socialLink.getSocialId() != SocialsApi.FACEBOOK) {
                                        if (selectedLinks.get(i).equals(socialLink)) {
                                            selectedLinks.remove(i);
                                            break;
                                        }
                                    }
                                }
                            }
                            // Every earlier post with a non-null link list is flagged and
                            // collected, even if none of its links matched the selection.
                            postPhoto.setSendNow(true);
                            updatedPhotoList.add(postPhoto);
                        }
                    }

                    //Check if data changed
                    if (updatedPhotoList.size() != 0){
                        // Earlier posts go back to the view model only when at least one was
                        // collected.
                        socialViewModel.updatePublishList(updatedPhotoList);
                    }

                    //If exists links for post - add data to serialization folder and start workers
                    if (selectedLinks.size() != 0){
                        //Create post photo data
                        SocialsApi.PostPhoto postPhoto = SocialsApi.post(
                                requireContext(),
                                pointName,
                                pointDesc,
                                imagePath.getAbsolutePath(),
                                selectedLinks,
                                travelId,
                                pointId,
                                true,
                                3);

                        //Open Instagram dialog for the selected links
                        data = SocialsApi.openInstagramDialog(requireActivity(),
                                postPhoto,
                                selectedLinks,
                                false,
                                instagramLauncher);
                    } else {
                        // No new post is needed, but the worker is started anyway so the flagged
                        // earlier posts can be sent.
                        SocialsApi.startPostWorker(requireContext(),
                                Commons.getPublishMode(requireContext()),
                                true,
                                5);
                    }

                    //Check if posts added for queue
                    if (selectedLinks.size() != 0 || updatedPhotoList.size() != 0){
                        //Check if need worker
                        if (SocialsApi.isNeedWorkerRun(selectedLinks)){
                            // The publish button stays disabled until the PUBLISH_POINT_INTENT
                            // broadcast re-enables it.
                            CustomTools.ShowToast(requireContext(), getString(R.string.map_begin_load));
                            saveButton.setEnabled(false);
                        }
                    }
                } else {
                    // Reached when the point's image could not be resolved, including when the
                    // fragment had no arguments.
                    CustomTools.ShowToast(requireContext(), getString(R.string.social_publish_file_error));
                }
            }
        });

        //If exists links don't show settings button
        if (socialLinks.size() != 0){
            //Hide settings button
            settingsButton.setVisibility(View.GONE);
            //Show save button
            saveButton.setVisibility(View.VISIBLE);

        } else {
            //Show settings button
            settingsButton.setVisibility(View.VISIBLE);
            //Hide save button
            saveButton.setVisibility(View.GONE);
        }

        //Open socials activity
        settingsButton.setOnClickListener(view -> {
            // Its result lands in socialsLauncher, which refreshes the list and swaps the settings
            // button for the publish button.
            Intent intent = new Intent(requireContext(), SocialsActivity.class);
            socialsLauncher.launch(intent);
        });

        // The observer is bound to the view lifecycle, so it is dropped with the view and re-added
        // on the next onCreateView.
        socialViewModel.getPostPhotoData().observe(getViewLifecycleOwner(), postPhotos -> {
            if (postPhotos != null){
                //Write data to recyclerview
                socialLinksAdapter.setPostData(postPhotos);
                socialLinksAdapter.notifyDataSetChanged();
            }
        });

        // Initial load; later reloads come from the broadcast receiver.
        socialViewModel.loadPostPhotoData();

        //Add broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PostWorker.PUBLISH_POINT_INTENT);
        // The receiver is registered on the host activity each time the view is created, which is
        // why onDestroyView unregisters it.
        requireActivity().registerReceiver(broadcastReceiver, intentFilter);

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Registered in onCreateView, so it is released with the view; the catch keeps a failed
        // unregister from crashing.
        try{
            requireActivity().unregisterReceiver(broadcastReceiver);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
