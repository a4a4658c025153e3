/*
 * Finds a streaming URL for a YouTube video link. doInBackground passes the link to
 * getUrlVideoRTSP, which reads the video id, fetches the video's feed XML from the
 * gdata.youtube.com API and picks a URL from its media:content elements. Any failure makes it
 * return the link unchanged, which doInBackground treats as an error. onPostExecute passes the one
 * URL found to handleResponseObject, or calls handleError with no message.
 */
package se.dorletro.skansen.tasks;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.dorletro.skansen.client.CallState;
import se.dorletro.skansen.client.ResponsePackage;

public abstract class RTSPURLTask extends BaseTask<String> {

	private String videoUrl;

	public RTSPURLTask(Context context, String videoUrl) {
		super(context);
		this.videoUrl = videoUrl;
	}

	@Override
	public ArrayList<String> onCacheJsonResult(String jsonResult) {
		return null;
	}

	@Override
	protected ResponsePackage<String> doInBackground(String... params) {
		// A local package is returned here, not the inherited response field.
		ResponsePackage<String> response = new ResponsePackage<String>();
		String url = getUrlVideoRTSP(videoUrl);
		if (url == null || url.equals(videoUrl)) { // no RTSP url could be found for the video
			response.setState(CallState.ERROR);
			response.setErrorMessage("URL ERROR");
		} else {
			ArrayList<String> list = new ArrayList<String>();
			list.add(url);
			response.setResult(list);
			response.setState(CallState.SUCCESS);
		}
		return response;
	}

	private static String getUrlVideoRTSP(String urlYoutube) {
		String rtspUrl = urlYoutube;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			try {
				// Where the parser supports this feature, a document with a DOCTYPE fails to
				// parse; where it does not, parsing goes on without it.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			String id = extractYoutubeId(urlYoutube);
			URL url = new URL("http://gdata.youtube.com/feeds/api/videos/" + id);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

			Document doc = documentBuilder.parse(urlConnection.getInputStream());
			urlConnection.disconnect();
			Element el = doc.getDocumentElement();
			NodeList list = el.getElementsByTagName("media:content");
			// cursor holds the url of the last media:content element that has both yt:format and
			// url, and a format of "1" stops the search at its own url. Because rtspUrl is set to
			// cursor after the loop, the last url seen wins when there is no format "1", and the
			// original link comes back when there is none at all.
			String cursor = urlYoutube;
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				if (node != null) {
					NamedNodeMap nodeMap = node.getAttributes();
					HashMap<String, String> maps = new HashMap<String, String>();
					for (int j = 0; j < nodeMap.getLength(); j++) {
						Attr att = (Attr) nodeMap.item(j);
						maps.put(att.getName(), att.getValue());
					}
					if (maps.containsKey("yt:format")) {
						String format = maps.get("yt:format");
						if (maps.containsKey("url")) {
							cursor = maps.get("url");
						}
						if ("1".equals(format)) {
							rtspUrl = cursor;
							break;
						}
					}
				}
			}
			rtspUrl = cursor;
		} catch (Exception e) {
			rtspUrl = urlYoutube;
		}
		return rtspUrl;
	}

	private static String extractYoutubeId(String url) throws MalformedURLException {
		// With a query such as "v=abc&t=5" the id is "abc". A link without a query uses its last
		// path segment, so ".../embed/abc" also gives "abc". A "v" part without "=" throws
		// ArrayIndexOutOfBoundsException, which getUrlVideoRTSP catches.
		String query = new URL(url).getQuery();
		String id = null;
		if (query != null) {
			String[] param = query.split("&");
			for (String row : param) {
				String[] param1 = row.split("=");
				if ("v".equals(param1[0])) {
					id = param1[1];
				}
			}
		} else {
			id = url.substring(url.lastIndexOf('/') + 1);
		}
		return id;
	}

	@Override
	protected void onPostExecute(ResponsePackage<String> result) {
		if (result.getState() == CallState.SUCCESS) {

			// On SUCCESS the list always holds exactly one URL.
			handleResponseObject(result.getResult().get(0));
		} else {
			handleError(null);
		}
	}

}
