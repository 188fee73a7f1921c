/* Stand-in for the app's CMS/MTS portal, e-edition server and the fixed third-party hosts, for tests and the start example:
   the portal widgets; each widget div names its item in hidden inputs and shows what it is. */
$(function () {
  $('.event_content_widget').each(function () {
    $(this).html('<h2>Game ' + $(this).find('input[name=id]').val() + '</h2><p>Scores, venue and map load from the portal.</p>');
  });
  $('.video_panel_widget').each(function () {
    $(this).html('<h2>Video ' + $(this).find('input[name=videoId]').val() + '</h2>');
  });
  $('.video_list_widget').each(function () {
    $(this).html('<p>More videos from the portal.</p>');
  });
});
