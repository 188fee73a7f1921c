/*
 * Stand-in for the app's CMS/MTS portal, e-edition server and the fixed third-party hosts, for tests and the
 * start example: the /mynews/ root, the e-edition server. Publishers, publications, rundates (days from today,
 * never in the future, within the publisher's MaxHistory), editions with dated page ids, page JPEGs and PDFs,
 * front pages, story photos and push registration.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import standin.StandInServer.Reply;
import standin.StandInServer.Req;

import static standin.Store.*;

/**
 * Routes each request by its path to a reply builder, and every builder reads the publisher and
 * publication JSON held in the store's mynews object. Edition dates are recomputed from
 * LocalDate.now() on each call, so the same request can answer differently from one day to the
 * next. Page ids made by edition and frontPage join a page base and a yyyyMMdd date, and pageFile
 * splits them apart again to pick the image or PDF file. A query naming a publisher_id that
 * matches neither a PublisherId nor a Code gets a no-data reply before any route runs, and a path
 * no route knows gets null.
 */
final class MyNews {
    private static final DateTimeFormatter PAGE_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    private final Store _s;
    private final Cms _cms;

    MyNews(Store store, Cms cms) {
        _s = store;
        _cms = cms;
    }

    Reply handle(Req r) {
        if (r.path().isEmpty())
            return Reply.file(_s.dir.resolve("web/mynews.html"), "text/html; charset=utf-8");
        if (r.path().matches("[^/]+/iPhone/Default\\.aspx"))
            return registerPush(r, r.path().substring(0, r.path().indexOf('/')));
        if (r.params().containsKey("publisher_id") && publisher(r.p("publisher_id")) == null)
            return Reply.noData("Unknown publisher " + r.p("publisher_id"));
        return switch (r.path()) {
            case "publisher/list/get" -> Reply.json(_s.mynews.getAsJsonArray("Publishers"));
            case "publisher/publication/list" ->
                Reply.json(map(where(_s.mynews.getAsJsonArray("Publications"), p -> s(p, "PublisherId").equals(r.p("publisher_id"))),
                p -> obj("Id", s(p, "Id"), "Name", s(p, "Name"), "Rundate", rundates(p).isEmpty() ? "" : RUNDATE.format(rundates(p).get(0)),
                    "BreakingNewsUrl", s(p, "BreakingNewsUrl"))));
            case "publication/rundate/latest", "publication/rundate/list" -> rundateReply(r);
            case "publication/data/get" -> edition(r);
            case "publication/page/get" -> pageFile(r.p("page_id"), null, "jpg");
            case "FullSection" -> pageFile(r.p("page"), r.p("pub"), "pdf");
            case "publication/front/get" -> frontPage(r);
            case "Quavazo/iPhone" -> r.p("method").equals("getPhoto") ? _cms.imageFile(r.l("id", -1)) : Reply.noData("Unknown method " + r.p("method"));
            default -> null;
        };
    }

    private JsonObject publisher(String id) {
        return first(_s.mynews.getAsJsonArray("Publishers"), p -> s(p, "PublisherId").equals(id) || s(p, "Code").equalsIgnoreCase(id));
    }
    private JsonObject publication(String id) { return first(_s.mynews.getAsJsonArray("Publications"), p -> s(p, "Id").equalsIgnoreCase(id.trim())); }

    /** Edition dates, newest first: none in the future, none older than the publisher's MaxHistory days. */
    private List<LocalDate> rundates(JsonObject pub) {
        long history = l(publisher(s(pub, "PublisherId")), "MaxHistory");
        return longs(a(pub, "Rundates")).stream().filter(d -> d <= 0 && -d <= history).map(LocalDate.now()::plusDays)
            .sorted(Comparator.reverseOrder()).collect(Collectors.toList());
    }

    private Reply rundateReply(Req r) {
        JsonObject pub = publication(r.p("publication_id"));
        if (pub == null || rundates(pub).isEmpty())
            return Reply.noData("No editions of " + r.p("publication_id"));
        JsonObject o = obj("AnalyticsId", s(pub, "AnalyticsId"), "OrderFlag", 0);
        if (r.path().endsWith("latest"))
            o.addProperty("Latest", RUNDATE.format(rundates(pub).get(0)));
        else
            o.add("Rundates", map(rundates(pub), RUNDATE::format));
        return Reply.json(o);
    }

    private static String pageId(String base, LocalDate date) { return base + "-" + PAGE_DATE.format(date); }

    /** One edition; {} when the publication has no edition on that date. */
    private Reply edition(Req r) {
        JsonObject pub = publication(r.p("publication_id"));
        LocalDate date = date(r.p("rundate"), RUNDATE);
        if (pub == null)
            return Reply.noData("No publication " + r.p("publication_id"));
        if (!rundates(pub).contains(date))
            return Reply.json(new JsonObject());
        JsonArray sections = new JsonArray();
        for (JsonObject sec : objects(a(pub, "Sections"))) {
            int rank = sections.size() + 1;
            sections.add(obj("Name", s(sec, "Name"), "AltName", s(sec, "AltName"), "Pages", map(objects(a(sec, "Pages")), pg -> {
                String id = pageId(s(pg, "Id"), date);
                JsonArray links = a(pg, "Links").deepCopy();
                objects(links).stream().filter(link -> l(link, "LinkType") == 1)  // a jump names the page it goes to
                    .forEach(link -> link.addProperty("LinkTarget", pageId(s(link, "LinkTarget"), date)));
                return obj("Id", id, "Number", s(pg, "Number"), "Fullsize", b(pg, "Fullsize"), "Links", links, "Stories", map(objects(a(pg, "Stories")), st -> {
                    return put(st.deepCopy(), "PublicationId", s(pub, "Id"), "SectionId", s(sec, "AltName"), "PageId", id, "Date", iso(date.atTime(5, 0)),
                        "LastUpdate", iso(date.atTime(5, 0)), "SectionLetter", s(sec, "AltName"), "SectionTitle", s(sec, "Name"), "SectionRank", rank,
                        "Breaking", l(st, "CategoryId") == 301);
                }));
            })));
        }
        return Reply.json(obj("Id", s(pub, "Id"), "Name", s(pub, "Name"), "Rundate", RUNDATE.format(date), "BreakingNewsUrl", s(pub, "BreakingNewsUrl"),
            "Sections", sections));
    }

    /** pages/{base}.jpg|pdf for a page id "{base}-{yyyyMMdd}" of an edition that exists (and of pub, when given). */
    private Reply pageFile(String pageId, String pubId, String ext) {
        String base = pageId.replaceAll("-.*", "");
        LocalDate date = date(pageId.substring(base.length()).replace("-", ""), PAGE_DATE);
        for (JsonObject pub : objects(_s.mynews.getAsJsonArray("Publications"))) {
            if ((pubId == null || s(pub, "Id").equalsIgnoreCase(pubId)) && (base.equals(pageId) || rundates(pub).contains(date))
                && objects(a(pub, "Sections")).stream().flatMap(sec -> objects(a(sec, "Pages")).stream()).anyMatch(pg -> s(pg, "Id").equals(base)))
                return Reply.file(_s.dir.resolve("pages/" + base + "." + ext), ext.equals("pdf") ? "application/pdf" : "image/jpeg");
        }
        return Reply.noData("No edition has page " + pageId);
    }

    /** The first page of the edition of dt (MM/dd/yyyy), or of the latest edition. */
    private Reply frontPage(Req r) {
        JsonObject pub = publication(r.p("publication_id"));
        if (pub == null || rundates(pub).isEmpty())
            return Reply.noData("No publication " + r.p("publication_id"));
        LocalDate date = r.p("dt").isEmpty() ? rundates(pub).get(0) : date(r.p("dt"), RUNDATE);
        JsonObject first = objects(a(objects(a(pub, "Sections")).get(0), "Pages")).get(0);
        return date == null ? Reply.noData("dt is MM/dd/yyyy") : pageFile(pageId(s(first, "Id"), date), s(pub, "Id"), "jpg");
    }

    private Reply registerPush(Req r, String code) {
        boolean ok = publisher(code) != null && r.p("method").equals("registerPushNote") && !r.p("devId").isEmpty() && !r.p("devToken").isEmpty();
        return Reply.text(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\"?><pushnote response=\"" + (ok ? "ok" : "error") + "\" />");
    }
}
