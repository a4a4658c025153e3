/*
 * Shows one info entry. It parses the JSON under the infoType extra into a SkansenInfo, then fills
 * the header, an optional banner, and the body in a WebView; if parsing fails, the error is logged
 * and the layout is left unfilled.
 */
package se.dorletro.skansen.views;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import se.dorletro.skansen.R;
import se.dorletro.skansen.model.SkansenInfo;
import se.dorletro.skansen.util.ImageManager;
import se.dorletro.skansen.util.LogHelper;

public class InfoSubActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_details);
        String json = getIntent().getExtras().getString(BaseActivity.infoType);
        SkansenInfo info = null;
		try {
			info = new SkansenInfo(new JSONObject(json));
			// Placed inside the try so binding runs only after a successful parse.
			bindData(info);
		} catch (JSONException je) {
			LogHelper.logError("SUBINFO", je);
		}
    }

    
	private void bindData(SkansenInfo model) {
	    TextView txtHeader = (TextView)findViewById(R.id.txtHeader);
	    txtHeader.setText(model.getHeader());
	    ImageView imgBanner = (ImageView)findViewById(R.id.imgInfoImage);
	    
	    if (model.getPromotionImageUrl() != null) {
	    	imgBanner.setTag(model.getPromotionImageUrl());
	    	ImageManager.getImageManager(this.getApplicationContext()).displayImage(model.getPromotionImageUrl(), this, imgBanner, false, R.drawable.pic_default_new);
	    }	    
	    
	    WebView txtDescription = (WebView)findViewById(R.id.txtDescription);
	    txtDescription.loadDataWithBaseURL("file:///android_asset/", "<HTML><HEAD><LINK href=\"style.css\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><body>" + model.getBody() + "</body></HTML>", "text/html", "utf-8", null);
	}
    
}
