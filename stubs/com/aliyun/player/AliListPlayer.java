// Stand-in for the AliPlayer SDK's AliListPlayer: an AliPlayer that keeps a list of urls by uid
// and moves through it, preparing the url it moves to.
package com.aliyun.player;

import com.aliyun.player.source.UrlSource;

import java.util.ArrayList;
import java.util.List;

public class AliListPlayer extends AliPlayer {
    private final List<String[]> items = new ArrayList<>(); // {uid, url}
    private int current = -1;
    private int preloadCount;
    private String definition;

    AliListPlayer() {
    }

    /**
     * Only stored: this stub preloads nothing, unlike the SDK's list player, which loads that many
     * neighbouring sources ahead.
     */
    public void setPreloadCount(int count) {
        preloadCount = count;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public void addUrl(String url, String uid) {
        items.add(new String[]{uid, url});
    }

    public String getCurrentUid() {
        return current < 0 ? null : items.get(current)[0];
    }

    public boolean moveTo(String uid) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i)[0].equals(uid)) {
                return moveToIndex(i);
            }
        }
        return false;
    }

    public boolean moveToNext() {
        return moveToIndex(current + 1);
    }

    public boolean moveToPrev() {
        return moveToIndex(current - 1);
    }

    private boolean moveToIndex(int index) {
        if (index < 0 || index >= items.size()) {
            return false;
        }
        current = index;
        UrlSource source = new UrlSource();
        source.setUri(items.get(index)[1]);
        stop();
        setDataSource(source);
        prepare();
        return true;
    }
}
