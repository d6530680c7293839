package com.app.LiveGPSTracker.app.socials.linkclasses;

/**
 * A social network to publish to: 1 VK, 3 Instagram, 4 Facebook. Equal by social id.
 */
public class SocialLink {
    private final int socialId;
    private final String name;
    // 0 while not published, -1 when shared through the social's app, else the post's id.
    private int postId;

    public SocialLink(int socialId, String name) {
        this.socialId = socialId;
        this.name = name;
    }

    public int getSocialId() { return socialId; }
    public String getName() { return name; }
    public int getPostId() { return postId; }
    public void setPostId(int postId) { this.postId = postId; }

    @Override
    public boolean equals(Object o) {
        return o instanceof SocialLink && ((SocialLink) o).socialId == socialId;
    }

    @Override
    public int hashCode() {
        return socialId;
    }
}
