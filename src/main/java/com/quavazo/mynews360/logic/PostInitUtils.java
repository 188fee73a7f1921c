/*
 * Runs the follow-up work after app initialization on one background AsyncTask, so none of it
 * blocks the caller. FCM setup always runs; the other steps run only for 360 apps and happen
 * strictly in sequence. eEdition preloading gathers Downloader.Executor jobs from each subscribed
 * publication and hands them to a single Downloader run named eEditionPreload. Thumbnails are
 * queued for every page, while PDF pages depend on the auto-load preference from PortalSettings.
 */
package com.quavazo.mynews360.logic;

import android.os.AsyncTask;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.api.Beacon;
import com.quavazo.mynews360.api.MyNews360Story;
import com.quavazo.mynews360.api.NavItem;
import com.quavazo.mynews360.api.Page;
import com.quavazo.mynews360.api.Publication;
import com.quavazo.mynews360.api.Rundates;
import com.quavazo.mynews360.api.Section;
import com.quavazo.mynews360.logic.fcm.Fcm;

import java.util.ArrayList;
import java.util.List;

public class PostInitUtils
{

    /**
     * Runs post-initialization work in the background: FCM setup and, for 360 apps,
     * beacons, Syncronex, nav item stories and eEdition preloading.
     */
    public static void startPostInitWork()
    {
        // All steps run in order on one worker thread, so each 360 step starts only after the
        // previous one returns.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                Fcm.initialize();

                if (App360.isEnabled()) {

                    Beacon.Companion.downloadBeacons();

                    Syncronex.initializePost();

                    // 360 NAV ITEMS
                    if (MyNewsApp.NavItems != null) {
                        for (NavItem n : MyNewsApp.NavItems) {
                            // Nav items are fetched one after another, and each item's stories are
                            // replaced even when the download returns null.
                            List<MyNews360Story> stories = MyNews360Story.Companion.downloadTop25(n.getId(), n.getLinkItemId());
                            n.setStories(stories);
                            // SearchActive becomes true as soon as any nav item yields at least
                            // one story; nothing here sets it back to false.
                            if (!MyNewsApp.SearchActive
                                    && stories != null
                                    && stories.size() > 0) {
                                MyNewsApp.SearchActive = true;
                            }
                        }
                    }

                    initializeEEditionPreloader();
                }

                return null;
            }
        }.execute();
    }

    /**
     * Preloads every publication of the publisher. Nothing is queued unless a publisher with a
     * publication list exists and the user is signed in with subscriptions. If no executors are
     * built, no Downloader is created.
     */
    private static void initializeEEditionPreloader()
    {
        if (MyNewsApp.getPublisher(false) != null && MyNewsApp.getPublisher(false).getPublications() != null)
        {
            // user must be logged in and => 1 subscription
            if (User.isSignedIn() && User.hasSubscriptions())
            {
                List<Downloader.Executor> executors = new ArrayList<>();
                for (Publication publication : MyNewsApp.getPublisher(true).getPublications())
                {
                    setupEEditionPreload(publication, executors);
                }

                if (executors.size() > 0)
                {
                    Downloader d = Downloader.download("eEditionPreload", executors);
                    if (d != null) d.execute();
                }
            }
        }
    }

    /**
     * Works like the private overload, but only for the publication whose id is pubId; an unknown
     * id queues nothing.
     */
    public static void initializeEEditionPreloader(String pubId)
    {
        if (MyNewsApp.getPublisher(false) != null && MyNewsApp.getPublisher(false).getPublications() != null)
        {
            // user must be logged in and => 1 subscription
            if (User.isSignedIn() && User.hasSubscriptions())
            {
                List<Downloader.Executor> executors = new ArrayList<>();
                Publication publication = MyNewsApp.getPublisher(true).getPublicationById(pubId);
                if (publication != null)
                {
                    setupEEditionPreload(publication, executors);
                }

                if (executors.size() > 0)
                {
                    Downloader d = Downloader.download("eEditionPreload", executors);
                    if (d != null) d.execute();
                }
            }
        }
    }

    /**
     * Skips publications the user isn't subscribed to. If the publication has no sections loaded,
     * it fetches the latest rundates, takes the first one and downloads that issue, returning with
     * nothing queued if any step yields null, a blank rundate or no sections.
     */
    private static void setupEEditionPreload(Publication publication, List<Downloader.Executor> executors)
    {
        // subscriptions
        if (!User.hasSubscription(publication.getId())) return;

        if (publication.getSections().size() == 0)
        {
            Rundates rds = Rundates.downloadLatest(publication.getId());
            if (rds == null) return;
            String rundate = rds.get(0);
            if (Utils.isNullEmptyOrWhiteSpace(rundate)) return;
            publication = Publication.download(publication.getId(), rundate, null, false);
            if (publication == null || publication.getSections().size() == 0) return;
        }

        // Queues thumbnails for every page first, then PDFs: every page when auto-load is on,
        // otherwise only the first page of each section. E.g. two sections of 8 pages with
        // auto-load off give 16 thumbnail executors and 2 PDF executors.
        buildEEditionExecutors(publication, executors, true, false);

        if (PortalSettings.autoLoadEedition())   buildEEditionExecutors(publication, executors, false, false);
        else                                     buildEEditionExecutors(publication, executors, false, true);
    }

    private static void buildEEditionExecutors( final Publication publication
            ,                      List<Downloader.Executor> executors
            , final boolean downloadThumbnail
            , final boolean skipAfterFirst)
    {
        for (Section section : publication.getSections()) {
            if (section != null && section.getPages() != null && section.getPages().size() != 0)
            {
                // first turns false only after a non-null page is queued, so null pages at the
                // start of a section don't use up its first slot.
                boolean first = true;
                for (final Page page : section.getPages()) {
                    if (page == null) continue;

                    if (skipAfterFirst && !first) continue;

                    executors.add(new Downloader.Executor() {
                        @Override public boolean onPreExecute() { return false; }

                        @Override
                        public byte[] execute() {
                            Utils.log_i("eEditionPreload", "page: " + page.getId() + " | type: " + (downloadThumbnail ? "thumbnail" : "pdf"), false);
                            // Thumbnails are fetched at the minimum eEdition image size; PDFs are
                            // fetched by page id and publication id.
                            if (downloadThumbnail)  { return page.downloadImage(PortalSettings.getEeditionMinSize().toInt()); }
                            else                    { return Page.downloadPDFImage(page.getId(), publication.getId(), null); }
                        }

                        @Override
                        public void onPostExecute(byte[] result) { }
                    });

                    first = false;
                }
            }
        }
    }

}
