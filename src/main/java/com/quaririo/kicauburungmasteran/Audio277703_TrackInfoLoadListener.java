package com.quaririo.kicauburungmasteran;

final class Audio277703_TrackInfoLoadListener implements RemoteInfoTask.Listener
{

    Audio277703_TrackInfoLoadListener(Audio277703 audio277703, AudioItem audioItem)
    {
        super();
        owner = audio277703;
        item = audioItem;
    }

    @Override
    public final void onLoaded(StreamStats streamstats)
    {
        owner.showTrackInfoDialog(item, streamstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -1 and -3 keep the failing text in lastBadHtml; -2 and any other code are dropped
        // without notice.
        switch (i)
        {
            case -2: 
            default:
                break;

            case -3: 
            case -1: 
                owner.lastBadHtml = s;
                break;
        }
    }

    private final Audio277703 owner;
    private final AudioItem item;
}
