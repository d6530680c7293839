/*
 * Holds the stored posts as LiveData for a screen. loadPostPhotoData reads every post file on a
 * background thread and posts the list, and updatePublishList writes each given post back to its
 * own file through SocialsApi.save.
 */
package com.app.LiveGPSTracker.app.socials;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

/**
 * All posts of the post folder.
 */
public class SocialViewModel extends AndroidViewModel {
    private final MutableLiveData<List<SocialsApi.PostPhoto>> postPhotoData = new MutableLiveData<>();

    public SocialViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<List<SocialsApi.PostPhoto>> getPostPhotoData() {
        return postPhotoData;
    }

    public void loadPostPhotoData() {
        // postValue is used because the list is built on a worker thread; observers still receive
        // it on the main thread.
        new Thread(() -> postPhotoData.postValue(SocialsApi.loadPosts(getApplication()))).start();
    }

    public void updatePublishList(List<SocialsApi.PostPhoto> posts) {
        for (SocialsApi.PostPhoto postPhoto : posts) {
            SocialsApi.save(getApplication(), postPhoto);
        }
    }
}
