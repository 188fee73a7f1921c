/*
 * Describes a publication and its sections parsed from JSON, and downloads a publisher's
 * publication list, a single publication for a given rundate, and its rundates.
 * downloadByPublisherId fetches the list and keeps entries with an MTS link. For each kept entry
 * it fetches rundates, then the full publication for the latest rundate. download also hands the
 * publication to the current publisher and stores every page link in the database on a background
 * task. A static map shared by all instances records the active rundate per publication id, read
 * and written by both the instance and the static accessors.
 */
package com.quavazo.mynews360.api;

import android.os.AsyncTask;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.data.AppDatabase;
import com.quavazo.mynews360.data.repository.LinkRepository;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMyNews;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.MTSPublicationLinks;
import com.quavazo.mynews360.logic.PostInitUtils;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Publication {
    private static final String PUBLICATION_LIST_URL = "publisher/publication/list/";
    private static final String PUBLICATION_URL = "publication/data/get/";

    /**
     * Keyed by publication id. Because it is static, every Publication object with the same id,
     * and the static accessors, see the same entry.
     */
    private static Map<String, String> _activeRundates = new HashMap<String, String>();

    protected String _id = "";
    protected String _name = "";
    /**
     * The rundate the parsed data came from, read from the Rundate field;
     * _latestPublicationRundate is separate and set only by the rundate downloads.
     */
    protected String _loadedRundate = null;
    protected String _breakingNewsUrl = "";
    protected List<Section> _sections = null;
    protected Rundates _rundates = null;

    private String _latestPublicationRundate = "";

    /**
     * Id, Name, Rundate and BreakingNewsUrl are required, and any exception while reading them
     * gives null. Sections is optional, and a null section list becomes empty. Each section
     * receives this publication as its reference.
     */
    public static Publication parse(JsonObject sourceObj) {
        if(sourceObj == null) {
            return null;
        }

        Publication publication = new Publication();
        try
        {

            publication._id = sourceObj.getString("Id");
            publication._name = sourceObj.getString("Name");
            publication._loadedRundate = sourceObj.getString("Rundate");
            publication._breakingNewsUrl = sourceObj.getString("BreakingNewsUrl");

            List<Section> sections = Section.parse(sourceObj.optJSONArray("Sections"), publication);
            publication._sections = sections == null ? new ArrayList<Section>() : sections;
        } catch (Exception e) {
            // Should really have field specific error messages here...
            return null;
        }

        return publication;
    }

    /**
     * A null element makes the whole result null, while publications that fail to parse are
     * skipped.
     */
    public static List<Publication> parse(JsonArray sourceArray) {
        if(sourceArray == null) {
            return null;
        }

        List<Publication> list = new ArrayList<>();
        try
        {
            for(int i = 0; i < sourceArray.length(); i++) {
                JsonObject jsonObj = sourceArray.getJsonObject(i);
                if(jsonObj == null) {
                    return null;
                }
                Publication publication = parse(jsonObj);
                if(publication != null) {
                    list.add(publication);
                }
            }
        } catch (Exception e) {
            // Should really have field specific error messages here...
            return null;
        }

        return list;
    }

    /**
     * Returns null when the download fails, the array is empty, or no publication passes the MTS
     * filter. Keys are lowercased ids, and the LinkedHashMap keeps the server's order.
     */
    public static Map<String, Publication> downloadByPublisherId(String publisherId, DownloadOptions options) {
        Api builder = new ApiMyNews(PUBLICATION_LIST_URL, 1, false, options);
        builder.addParam("publisher_id", publisherId);
        JsonArray jsonArray = builder.downloadAsJsonArray();
        if(jsonArray == null) {
            return null;
        }

        if(jsonArray.length() == 0) {
            return null;
        }

        Map<String, Publication> results = new LinkedHashMap<>();
        List<Publication> publications = parse(jsonArray);
        for(Publication publication : publications) {

            // only publications with an MTS link are kept
            if (!MTSPublicationLinks.hasLinkFor(publication.getId()))
                continue;

            // Rundates are fetched on the summary object first so its latest rundate is known for
            // the full download below.
            publication.downloadRundates();

            // Preloading is off for this download. When it succeeds, the full object replaces the
            // summary; it has no rundates yet, so they are fetched again. On failure the summary
            // object with its rundates is stored instead.
            Publication lp = Publication.download(publication.getId(), publication.getLatestRundate(), options, false);
            if (lp != null) {
                publication = lp;
                publication.downloadRundates();
            }
            results.put(publication._id.toLowerCase(), publication);

        }
        return (results.size() == 0) ? null : results;
    }

    public static Publication download(String publicationId, String rundate, DownloadOptions options, Boolean preloadPublication) {
        // A null rundate or the value "99863" returns null before any request is made.
        if (rundate == null || rundate.equals("99863")) return null;

        Api builder = new ApiMyNews(PUBLICATION_URL, 2, true, options);
        // device_id is added only for a signed-in user.
        if(User.isSignedIn()) {
            String deviceId = Device.getDeviceId();
            builder.addParam("device_id", deviceId);
        }
        builder.addParam("publication_id", publicationId);
        builder.addParam("rundate", rundate);
        JsonObject jsonObj = builder.downloadAsJsonObject();
        if(jsonObj == null) {
            return null;
        }
        // check for empty list
        if(jsonObj.length() == 0) {
            return null;
        }
        Publication publication = parse(jsonObj);
        if (publication == null) {
            return null;
        }
        // The parsed publication becomes the current publisher's publication whenever a publisher
        // is available, before any link is stored.
        if (MyNewsApp.getPublisher(false) != null){
            MyNewsApp.getPublisher(false).setPublication(publication);
        }

        // Links from every page of every section are gathered on the calling thread; the task
        // below only writes them.
        List<Link> links = new ArrayList<>();
        for (Section section : publication.getSections()) {
            for (Page page : section.getPages()) {
                links.addAll(page.getLinks());
            }
        }

        // store the links in the database off the main thread
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                LinkRepository repo = LinkRepository.Companion.getInstance(AppDatabase.Companion.getInstance(MyNewsApp.getReference()).linkDao());
                repo.insertLinks(links);

                if (preloadPublication) {
                    PostInitUtils.initializeEEditionPreloader(publicationId);
                }
                return null;
            }
        };

        // The method returns without waiting, so when the caller receives the publication the
        // links may not yet be in the database and the preloader may not have started.
        task.execute();

        return publication;
    }

    /**
     * Available rundates are fetched only once per object and kept. The latest rundate is fetched
     * on every call, taking the first entry. If that list is null or empty, the previous latest
     * value stays, which is "" on a new object.
     */
    public void downloadRundates() {
        if(_rundates == null) {
            _rundates = Rundates.downloadAvailable(_id, false);
        }
        Rundates rundatesList = Rundates.downloadLatest(_id);
        if (rundatesList != null && rundatesList.size() != 0)
            _latestPublicationRundate = (rundatesList.get(0));
    }

    /**
     * Same latest-rundate step, leaving the available rundates untouched.
     */
    public void downloadLatestRundate() {
        Rundates rundatesList = Rundates.downloadLatest(_id);
        if (rundatesList != null && rundatesList.size() != 0)
            _latestPublicationRundate = (rundatesList.get(0));
    }

    public Rundates getRundates() {
        return _rundates;
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getBreakingNewsUrl() {
        return _breakingNewsUrl;
    }

    public List<Section> getSections() {
        return _sections;
    }

    public boolean hasStories() {
        if(_sections == null) {
            return false;
        }

        for(Section section : _sections) {
            if(section.hasStories()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps story id to story across all pages of all sections; when an id repeats, the last story
     * found is kept.
     */
    public HashMap<String, MyNewsStory> storyList(){
        HashMap<String, MyNewsStory> list = new HashMap<>();
        for (Section section : _sections){
            for (Page page : section._pages) {
                for (MyNewsStory story : page._stories) {
                    list.put(story.getId(), story);
                }
            }

        }
        return list;
    }

    public String getLatestRundate() {
        return _latestPublicationRundate;
    }

    public String getLoadedRundate() {
        return _loadedRundate;
    }

    /**
     * When Utils.isNEW holds for the stored entry, it is replaced in the shared map by this
     * object's latest rundate. For example, after downloadRundates sets the latest to X, the first
     * call with such an entry stores and returns X.
     */
    public String getActiveRundate() {
        if (Utils.isNEW(_activeRundates.get(_id))){
            _activeRundates.put(_id, _latestPublicationRundate);
        }
        return _activeRundates.get(_id);
    }

    /**
     * Reads the map without that fallback, so it returns null for an id never stored.
     */
    public static String getActiveRundate(String publicationId) {
        return _activeRundates.get(publicationId);
    }

    public void setActiveRundate(String rundate) {
        _activeRundates.put(_id, rundate);
    }
    /**
     * Overwrites the shared entry without needing a Publication object, affecting every instance
     * with that id.
     */
    public static void setActiveRundate(String publicationId, String rundate) {
        _activeRundates.put(publicationId, rundate);
    }
}
