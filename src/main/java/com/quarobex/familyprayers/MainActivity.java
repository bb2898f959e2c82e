/*
 * Runs the start screen: it wires the buttons, counts launches, offers a rating dialog on exit and
 * can show a rotating promoted app. On a fresh start it increments "run_count", and back press
 * uses that count to choose between the rating dialog and finishing. The dialog's answer comes
 * back through getResultFromRateDialog, which can push the count to 100 so the dialog never
 * appears again. When a network is up, a background task downloads a parameter file, picks the
 * next promoted package in turn and fetches its image. onPostExecute puts both in fields that the
 * click handler reads.
 */
package com.quarobex.familyprayers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
	final int DIALOG_EXIT = 1;
	SharedPreferences sPref;
	ShowAds showAds;
	/**
	 * An empty string means there is no promoted app; it is set on the main thread once the
	 * background task is done, and clicks on the promo view do nothing while it is empty.
	 */
	String SpecialAdPackage = "";
	Bitmap SpecialAdBitmap;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		findViewById(R.id.exit_button).setOnClickListener(this);
		findViewById(R.id.start_button).setOnClickListener(this);
		findViewById(R.id.more_apps_button).setOnClickListener(this);
		findViewById(R.id.more_apps_text).setOnClickListener(this);
		findViewById(R.id.rate_app).setOnClickListener(this);
		findViewById(R.id.special_ad).setOnClickListener(this);
				
		try {
			// на маленьких экранах задаем меньший размер для верхней
			// картинки
			Display display = getWindowManager().getDefaultDisplay();
			// Screens narrower than 320 pixels get a 100×100 title image and 22sp title text; any
			// failure here keeps the default layout.
			if (display.getWidth() < 320) {
				ImageView imgView = (ImageView) findViewById(R.id.title_image);
				imgView.getLayoutParams().width = 100;
				imgView.getLayoutParams().height = 100;
				TextView tv = (TextView) findViewById(R.id.title_text);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			}

		} catch (Exception e) {
		}

		// Launches are counted only on fresh starts, so rotations do not inflate the count. The
		// count is stored as a string.
		if (savedInstanceState == null) {
			sPref = getPreferences(Activity.MODE_PRIVATE);
			Integer RunCount = Integer.parseInt(sPref.getString("run_count",
					"0"));
			RunCount++;
			SharedPreferences.Editor ed = sPref.edit();
			ed.putString("run_count", RunCount.toString());
			ed.commit();
		}

		showAds = ShowAds.getInstance();
		showAds.MainInit(this);
		
		
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting() ) {		
			// The file name is the last segment of the package name plus ".txt", appended to a
			// folder from resources; for this package that is "familyprayers.txt".
			String paramFileUrl = this.getPackageName();
			paramFileUrl = this.getText(R.string.params_file_folder) 	
								+ paramFileUrl.substring(paramFileUrl.lastIndexOf(".") +1, paramFileUrl.length())
								+ ".txt";
			new CheckSpecialAd().execute(paramFileUrl);
		}
		
	}// onCreate()

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start_button: {
			showAds.showMainAdv();
			break;
		}
		case R.id.exit_button: {
			onBackPressed();
			break;
		}
		case R.id.more_apps_text:
		case R.id.more_apps_button: {
			try {
				try {

					// Tries the store app first. If no activity handles that scheme, it falls back
					// to a web page. Any other failure shows a toast.
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://search?q=pub:Sample+Developer")));

				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Developer")));
				}

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.cant_more_apps),
						Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.special_ad:{
			if (!SpecialAdPackage.equals("")) rateAppSpecAd();
			break;
		}
		case R.id.rate_app: {
			rateApp();
			break;
		}

		}// switch
	}//onClick()


	
	/**
	 * Opens this app's store page with the same store-app-then-web fallback and toast on failure
	 * as the other store links.
	 */
	public void rateApp() {
		try {
			try {

				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.quarobex.familyprayers")));

			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.quarobex.familyprayers")));
			}

		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.cant_more_apps),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same fallback pattern as rateApp, but for the package picked by CheckSpecialAd.
	 */
	public void rateAppSpecAd() {
		try {
			try {

				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + SpecialAdPackage)));

			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + SpecialAdPackage)));
			}

		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.cant_more_apps),
					Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onBackPressed() {
		sPref = getPreferences(Activity.MODE_PRIVATE);
		// The dialog appears from the third launch onward (count 3 to 98). A count of 100, written
		// once the user has answered, fails the upper bound, so the app just finishes.
		Integer RunCount = Integer.parseInt(sPref.getString("run_count", "0"));

		// Если приложение было открыто больше двух раз
		if (RunCount > 2 && RunCount < 99) {
			// запрашиваем рейтинг
			FragmentManager fm = getSupportFragmentManager();
			RateDialog dialogFragment = new RateDialog();
			dialogFragment.show(fm, "fragment_edit_name");
		} else {
			finish();
		}
	}

	/**
	 * Codes: 1 means rate now, 2 means close without changing the count so the dialog returns next
	 * time, and 3 means never ask again.
	 */
	public void getResultFromRateDialog(int result) {
		switch (result) {
		case 2:
			finish();
			break;
		case 1: { // поставить оценку
			sPref = getPreferences(Activity.MODE_PRIVATE);
			SharedPreferences.Editor ed = sPref.edit();
			// Writing 100 puts the count outside the 3 to 98 window that onBackPressed checks.
			ed.putString("run_count", "100");
			ed.commit();
			rateApp();
			break;
		}
		case 3: { // не показывать больше
			sPref = getPreferences(Activity.MODE_PRIVATE);
			SharedPreferences.Editor ed = sPref.edit();
			ed.putString("run_count", "100");
			ed.commit();
			finish();
			break;
		}
		}// switch (result)
	}
	
    /**
     * Returns the promoted package, or null or empty for none; onPostExecute hands it to
     * SpecialAdPackage, next to SpecialAdBitmap.
     */
    class CheckSpecialAd extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground (String... f_url) {

        	String pack = "";
        	try {
                URL url = new URL(f_url[0]);

                URLConnection conection = url.openConnection();
                conection.connect();
                // Reads the whole file byte by byte into memory and decodes it with the platform
                // default charset.
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int inp;
				try {
					while ((inp = input.read()) != -1) byteArrayOutputStream.write(inp);
				} finally {
					input.close();
				}
				
				String parFileTxt = byteArrayOutputStream.toString();

				if (parFileTxt.equals("") || parFileTxt.length() == 0) return null;
				
				// parse txt to map
				List<Map<String, String>> data = new ArrayList<Map<String, String>>();
				
				Map<String, String> map;
				int i = 0;
				

				// Each line must be "package;imageUrl". A blank field ends the task with no ad. A
				// line with fewer than two fields makes nextToken throw, which the outer catch
				// turns into no ad.
				StringTokenizer txtTokens = new StringTokenizer(parFileTxt, System.getProperty("line.separator"));
				while (txtTokens.hasMoreTokens()) {
					StringTokenizer tmpToken = new StringTokenizer(txtTokens.nextToken(),";");
					pack = tmpToken.nextToken().trim();
					if (pack.equals("") || pack.length() == 0) return null;
					
					String bitmapUrl = tmpToken.nextToken().trim();
					if (bitmapUrl.equals("") || bitmapUrl.length() == 0) {
						pack = "";
						return null;
					}
					
					map = new HashMap<String, String>();
					map.put("pack", pack);
					map.put("bitmap", bitmapUrl);
					data.add(i, map);
					i++;
				}
				
				if (data.size() < 1){
					pack = "";
					return null;
				}

				// next special ad num
				Integer lastAdNum = Integer.parseInt(getPreferences(Activity.MODE_PRIVATE).getString("last_ad_num", "-1"));
				// Rotates through the entries across runs. Example: with 3 entries, a stored value
				// of 2 becomes 3, which is not less than 3, so it wraps to 0; the default -1
				// starts at 0.
				lastAdNum ++;
				if (lastAdNum >= i) lastAdNum = 0;
				
				sPref = getPreferences(Activity.MODE_PRIVATE);
				SharedPreferences.Editor ed = sPref.edit();
				ed.putString("last_ad_num", lastAdNum.toString());
				ed.commit();
				
				pack = data.get(lastAdNum).get("pack");
				String bitmapUrl = data.get(lastAdNum).get("bitmap");
				if (pack.equals("") || pack.length() == 0 
					|| bitmapUrl.equals("") || bitmapUrl.length() == 0) {
					pack = "";
					return null;
				}
				
				//Get the bitmap
				HttpURLConnection.setFollowRedirects(false);
				// Redirects are disabled and only a 200 response is accepted; any other code
				// clears the package so no ad is shown.
				HttpURLConnection con = (HttpURLConnection) new URL(bitmapUrl).openConnection();
				try {
					if (con.getResponseCode() != HttpURLConnection.HTTP_OK){
						pack = "";
						return null;
					}
					
					InputStream in = con.getInputStream();
					
					SpecialAdBitmap = BitmapFactory.decodeStream(in);
					in.close();
				} finally {
					con.disconnect();
				}

        	} catch (Exception e) {
        		// Any exception, such as a network error, a malformed line or a bad number, leaves
        		// pack empty, so onPostExecute shows nothing.
        		pack = "";
        	}
 
        	return pack;

		}
		
        @Override
        protected void onPostExecute(String result) {
        	super.onPostExecute(result);
        	if (result != null) SpecialAdPackage = result;
        	// Runs on the main thread, so it can touch the view. The promo image is shown only if
        	// a package survived every check.
        	if (!SpecialAdPackage.equals("")){
	        	ImageView specAdImg = (ImageView)findViewById(R.id.special_ad);
	        	ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)specAdImg.getLayoutParams();
	        	lp.setMargins(5, 0, 0, 20);
	        	specAdImg.setLayoutParams(lp);
	        	specAdImg.setImageBitmap(SpecialAdBitmap);
        	}
        }
		
    }
    
    
	
}// mainActivity
