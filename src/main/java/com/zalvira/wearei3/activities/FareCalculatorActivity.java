/*
 * Runs a fare lookup screen. The user picks a route, and for a staged route also a direction, a
 * boarding stop and an alighting stop, each through a picker activity started for a result. The
 * service is then queried over HTTP on a background task, and the parsed fares are laid out as one
 * scrolling list. The selections and the parsed results are kept in static ZalviRaHelper fields,
 * which onActivityResult reads after each picker returns instead of reading the returned Intent. A
 * ViewAnimator holds three screens at fixed indices: 0 is the search form, 1 the results and 2 an
 * information page, and the back and left-button handlers switch on those indices.
 */
package com.zalvira.wearei3.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.commonsware.cwac.merge.MergeAdapter;
import com.zalvira.wearei3.ZalviRaHelper;
import com.zalvira.wearei3.MainApplication;
import com.zalvira.wearei3.R;
import com.zalvira.wearei3.adapters.FareListArrayAdapter;
import com.zalvira.wearei3.dataobjects.Fare;
import com.zalvira.wearei3.dataobjects.Stop;
import com.zalvira.wearei3.navigation.NavigationDrawerHelper;
import com.zalvira.wearei3.parsers.FareCalculatorServiceParser;
import com.zalvira.wearei3.views.DropDownCell;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class FareCalculatorActivity extends AppSectionHomeActivity 
{

    /**
     * Each ordinal does two jobs: it is the START_VIEW_INDEX handed to the picker and the request
     * code that onActivityResult matches on. Reordering the constants changes both values
     * together, so the picker and the result handling have to agree on this order.
     */
    public static enum FareCalculatorStage
    {
        Route,
        Direction,
        BoardingStop,
        AlightingStop
    }

	/**
	 * Prompt shown under the form only when a route needs no further choices, meaning the fare can
	 * be calculated straight away.
	 */
	private TextView selectCalculateYourFareTextView;	
	
	private RelativeLayout mainLayout;

	private DrawerLayout navigationDrawer;	
	
	/**
	 * These three views become animator children 0, 1 and 2 in onCreate, and that order is the
	 * index scheme the rest of the class switches on.
	 */
	private ScrollView searchView;
    private RelativeLayout resultTopView;
    private ScrollView infoView;    
	private ListView resultListView;
	
	/**
	 * Shows the information page on child 2. It is loaded on demand by loadUrl rather than in
	 * onCreate.
	 */
	private WebView infoWebView;
	private ProgressBar progressBar;	
	/**
	 * Created once in onCreate and reused by MyWebViewClient.onReceivedError, so a later load
	 * error overwrites the title, message and button of the same dialog.
	 */
	private AlertDialog alertDialog;

	/**
	 * Holds the three screens. getDisplayedChild is the only record of which screen is showing.
	 */
	private ViewAnimator animator;

    private ImageButton leftButton;
    private ImageButton rightButton;

	/**
	 * Holds the most recently started fare request. A new one is created for every calculate
	 * click.
	 */
	private FareCalculatorServiceTask fareCalcTask;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title feature is requested before setContentView, because Android only accepts
		// window feature requests before content is added.
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.farecalc_main_view);
		
		// we get the default tracker from the application
		((MainApplication) getApplication()).getDefaultTracker();

		navigationDrawer = NavigationDrawerHelper.getNavigationDrawer(this);		
		
		mainLayout = (RelativeLayout) findViewById(R.id.farecalc_main_layout);		
		
		// Inflated with no parent so that the views can be added to the animator below rather than
		// to the activity layout.
		searchView = (ScrollView) View.inflate(this, R.layout.fare_calc_search_view, null);
        resultTopView = (RelativeLayout) View.inflate(this, R.layout.fare_calc_results_top_view, null);

		alertDialog = new AlertDialog.Builder(this).create();		
		
		infoView = (ScrollView) View.inflate(this, R.layout.info_view, null);		
		infoWebView = (WebView)infoView.findViewById(R.id.webview); 

		infoWebView.getSettings().setJavaScriptEnabled(true); 		
		infoWebView.getSettings().setSupportZoom(true);
		infoWebView.getSettings().setBuiltInZoomControls(true);
		infoWebView.getSettings().setLoadWithOverviewMode(true);
		infoWebView.getSettings().setUseWideViewPort(true);
		
	    infoWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	      	      
	    infoWebView.setWebViewClient(new MyWebViewClient());		
	    
	    // Outer list for the results screen. updateFareCalculatorView gives it a new MergeAdapter
	    // on each successful calculation.
	    resultListView = new ListView(this);
        resultListView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    resultListView.setDivider(null);
	    resultListView.setDividerHeight(0);
	    resultListView.setBackgroundColor(getResources().getColor(R.color.white_colour));

	    // Children are added in search, results, info order to match indices 0, 1 and 2.
	    animator = new ViewAnimator(this);		
	    
	    animator.addView(searchView);
	    animator.addView(resultListView);	    
	    animator.addView(infoView);	    
	    
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		// Tints the spinner drawable black. SRC_IN keeps the drawable's shape and replaces its
		// colour.
		progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(FareCalculatorActivity.this, R.color.black_colour),
				PorterDuff.Mode.SRC_IN);

		// Places the animator under the header view so that the title bar and its buttons stay
		// visible on every screen.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, R.id.header);

		mainLayout.addView(animator, params);

		// Starts on the search form, which is the index buttonLeftClick treats as home.
		animator.setDisplayedChild(0);
		
		TextView textviewTitle = (TextView)findViewById(R.id.textview);
		textviewTitle.setText(getString(R.string.farecalc_title));
		
		leftButton = (ImageButton)findViewById(R.id.buttonLeft);
        rightButton = (ImageButton)findViewById(R.id.buttonRight);
		
		// The header starts in its search-form state: menu on the left, info on the right.
		// showBackButton and onBackPressed swap between these two states.
		showMenuButton();
		showInfoButton();
		((TextView)findViewById(R.id.buttonRight_subtitle)).setVisibility(View.GONE);

        DropDownCell routeCell = (DropDownCell)findViewById(R.id.cell_bus_route);
        // All four cells open the same picker activity. Only the stage ordinal differs, and it is
        // passed both as START_VIEW_INDEX and as the request code, so the picker knows which list
        // to show and onActivityResult knows which cell to fill.
        routeCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(FareCalculatorActivity.this, RouteListForResultActivity.class);

                Bundle bundle = new Bundle();
                bundle.putInt("START_VIEW_INDEX", FareCalculatorStage.Route.ordinal());

                i.putExtras(bundle);

                startActivityForResult(i, FareCalculatorStage.Route.ordinal());
            }
        });

        DropDownCell directionCell = (DropDownCell)findViewById(R.id.cell_bus_direction);
        directionCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(FareCalculatorActivity.this, RouteListForResultActivity.class);

                Bundle bundle = new Bundle();
                bundle.putInt("START_VIEW_INDEX", FareCalculatorStage.Direction.ordinal());

                i.putExtras(bundle);

                startActivityForResult(i, FareCalculatorStage.Direction.ordinal());
            }
        });

        DropDownCell boardingStopCell = (DropDownCell)findViewById(R.id.cell_boarding_stop);
        boardingStopCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(FareCalculatorActivity.this, RouteListForResultActivity.class);

                Bundle bundle = new Bundle();
                bundle.putInt("START_VIEW_INDEX", FareCalculatorStage.BoardingStop.ordinal());

                i.putExtras(bundle);

                startActivityForResult(i, FareCalculatorStage.BoardingStop.ordinal());
            }
        });

        DropDownCell alightingStopCell = (DropDownCell)findViewById(R.id.cell_alighting_stop);
        alightingStopCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(FareCalculatorActivity.this, RouteListForResultActivity.class);

                Bundle bundle = new Bundle();
                bundle.putInt("START_VIEW_INDEX", FareCalculatorStage.AlightingStop.ordinal());

                i.putExtras(bundle);

                startActivityForResult(i, FareCalculatorStage.AlightingStop.ordinal());
            }
        });

		// Select Calculate Your Fare
		selectCalculateYourFareTextView = (TextView)findViewById(R.id.lblSelectCalculateYourFare);        

		String substringToColour = getString(R.string.farecalc_calculate_your_fare);
		// The bold substring is inserted into the format string, and buildSpannableText then finds
		// it again by text to colour it. If the format string already contained that text earlier,
		// the first occurrence would be the one coloured.
		String formattedText = String.format(getString(R.string.farecalc_select_calculate_your_fare), substringToColour);
		
		Spannable fareCalcText = buildSpannableText(formattedText, substringToColour, R.color.fare_calc_select_calculate_your_fare_colour, Typeface.BOLD); 
		
       	selectCalculateYourFareTextView.setText(fareCalcText);

       	// This runs on every creation because the selections live in static ZalviRaHelper fields
       	// and can survive from an earlier visit. It must come after
       	// selectCalculateYourFareTextView is assigned, since clearSearch hides that view.
       	btnFareCalculator_ClearSearch_Click(findViewById(R.id.farecalc_main_layout));
	}

    /**
     * Applies a picker's choice to the form and resets every cell that depends on it. A route
     * clears the direction and both stops, a direction clears both stops, and a boarding stop
     * clears the alighting stop. This keeps the cells in the order route, direction, boarding,
     * alighting.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is never checked. The picker hands its choice back through the static
        // selection fields in ZalviRaHelper, and a null there means nothing was chosen, so the
        // form is left as it was. A new route resets every dependent cell. Direction is enabled
        // only for staged routes, and stops stay disabled until a direction is picked.
        if (requestCode == FareCalculatorStage.Route.ordinal() && ZalviRaHelper.selectedFareCalculatorRoute != null)
        {
            DropDownCell routeCell = (DropDownCell)findViewById(R.id.cell_bus_route);
            routeCell.setFareCalculatorRoute(ZalviRaHelper.selectedFareCalculatorRoute);

            DropDownCell directionCell = (DropDownCell)findViewById(R.id.cell_bus_direction);
            directionCell.clear();
            directionCell.setDropDownEnabled(ZalviRaHelper.selectedFareCalculatorRoute._isStaged);

            DropDownCell boardingCell = (DropDownCell)findViewById(R.id.cell_boarding_stop);
            boardingCell.clear();
            boardingCell.setDropDownEnabled(false);

            DropDownCell alightingCell = (DropDownCell)findViewById(R.id.cell_alighting_stop);
            alightingCell.clear();
            alightingCell.setDropDownEnabled(false);

            // Hidden by default and shown again below only for a non-staged route, where no
            // further choice is needed.
            selectCalculateYourFareTextView.setVisibility(View.GONE);

            if(!ZalviRaHelper.selectedFareCalculatorRoute._isStaged)
            {
                ZalviRaHelper.selectedFareCalculatorRoute._direction = null;
                ZalviRaHelper.selectedFareCalculatorBoardingStop = null;
                ZalviRaHelper.selectedFareCalculatorAlightingStop = null;

                directionCell.setTextToNotRequired();
                boardingCell.setTextToNotRequired();
                alightingCell.setTextToNotRequired();

                selectCalculateYourFareTextView.setVisibility(View.VISIBLE);
            }
        }
        else if (requestCode == FareCalculatorStage.Direction.ordinal())
        {
            // A direction result counts only when the route's direction is set and non-empty.
            // Otherwise the form stays as it was, and the stop cells keep their previous state.
            if(ZalviRaHelper.selectedFareCalculatorRoute != null &&
                    ZalviRaHelper.selectedFareCalculatorRoute._direction != null &&
                    !ZalviRaHelper.selectedFareCalculatorRoute._direction.equals(""))
            {
                DropDownCell directionCell = (DropDownCell)findViewById(R.id.cell_bus_direction);
                directionCell.setFareCalculatorDirection(ZalviRaHelper.selectedFareCalculatorRoute);

                DropDownCell boardingCell = (DropDownCell)findViewById(R.id.cell_boarding_stop);
                boardingCell.clear();
                // Boarding is enabled and alighting kept disabled, so stops are picked in order.
                boardingCell.setDropDownEnabled(true);

                DropDownCell alightingCell = (DropDownCell)findViewById(R.id.cell_alighting_stop);
                alightingCell.clear();
                alightingCell.setDropDownEnabled(false);
            }
        }
        else if (requestCode == FareCalculatorStage.BoardingStop.ordinal() && ZalviRaHelper.selectedFareCalculatorBoardingStop != null)
        {
            DropDownCell boardingCell = (DropDownCell)findViewById(R.id.cell_boarding_stop);
            boardingCell.setFareCalculatorStop(ZalviRaHelper.selectedFareCalculatorBoardingStop);

            DropDownCell alightingCell = (DropDownCell)findViewById(R.id.cell_alighting_stop);
            alightingCell.clear();
            alightingCell.setDropDownEnabled(true);
            // The cleared alighting stop is dropped too, so a cancelled alighting picker cannot bring it back.
            ZalviRaHelper.selectedFareCalculatorAlightingStop = null;
        }
        else if (requestCode == FareCalculatorStage.AlightingStop.ordinal() && ZalviRaHelper.selectedFareCalculatorAlightingStop != null)
        {
            DropDownCell alightingCell = (DropDownCell)findViewById(R.id.cell_alighting_stop);
            alightingCell.setFareCalculatorStop(ZalviRaHelper.selectedFareCalculatorAlightingStop);
        }
    }

	// On Click Event Starts Here
	public void btnFareCalculator_ClearSearch_Click(View v) 
	{
        clearSearch();
	}

	/**
	 * Checks the form in a fixed order (route, then for staged routes direction, boarding stop and
	 * alighting stop) and shows one alert for the first missing value before returning. A
	 * non-staged route needs only the route. When every check passes, a new background task is
	 * started.
	 */
	public void btnFareCalculator_CalculateFare_Click(View v) 
	{
        // One dialog is built up front, and only its message changes with the failing check.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(getResources().getString(R.string.farecalc_search_validation_title));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();

        DropDownCell routeCell = (DropDownCell)findViewById(R.id.cell_bus_route);
        if(routeCell.getFareCalculatorRoute() == null)
        {
            alert.setMessage(getResources().getString(R.string.farecalc_route_validation_err));
            alert.show();
            return;
        }

        // The staged flag is read from the shared selection, which onActivityResult sets whenever
        // the route cell is filled. So by this point it matches the route just checked.
        if(ZalviRaHelper.selectedFareCalculatorRoute._isStaged) {
            DropDownCell directionCell = (DropDownCell) findViewById(R.id.cell_bus_direction);
            // The direction must be non-null and not blank after trimming. For example, a
            // direction of " " fails here.
            if (directionCell.getFareCalculatorRoute() == null
                    || (directionCell.getFareCalculatorRoute()._direction == null
                    || directionCell.getFareCalculatorRoute()._direction.trim().equals(""))) {
                alert.setMessage(getResources().getString(R.string.farecalc_direction_validation_err));
                alert.show();
                return;
            }

            DropDownCell boardingStopCell = (DropDownCell) findViewById(R.id.cell_boarding_stop);
            if (boardingStopCell.getFareCalculatorStop() == null) {
                alert.setMessage(getResources().getString(R.string.farecalc_boardingstop_validation_err));
                alert.show();
                return;
            }

            DropDownCell alightingStopCell = (DropDownCell) findViewById(R.id.cell_alighting_stop);
            if (alightingStopCell.getFareCalculatorStop() == null) {
                alert.setMessage(getResources().getString(R.string.farecalc_alightingstop_validation_err));
                alert.show();
                return;
            }
        }
        // The string passed to execute is ignored by doInBackground, which builds the request from
        // the shared selections.
        fareCalcTask = new FareCalculatorServiceTask(this);
        fareCalcTask.execute("");
	}    

	/**
	 * Shows a fixed help message in a cancellable dialog whose OK button does nothing except close
	 * it. The public method taking a View is the signature Android requires for a handler named in
	 * a layout onClick attribute.
	 */
	public void btnHelpRoute_Click(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);        
        builder.setCancelable(true);
        builder.setTitle(getResources().getString(R.string.farecalc_help_title));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          });
        AlertDialog alert = builder.create();
        alert.setMessage(getResources().getString(R.string.farecalc_btn_route_help));
        alert.show();
	}

	/**
	 * Same pattern as the route help, with the direction help text and a literal title.
	 */
	public void btnHelpDirection_Click(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);        
        builder.setCancelable(true);
        builder.setTitle("Help");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          });
        AlertDialog alert = builder.create();
        alert.setMessage(getResources().getString(R.string.farecalc_btn_direction_help));      
        alert.show();
	}    

	/**
	 * Same pattern as the route help, with the boarding stop help text.
	 */
	public void btnHelpBoardingStop_Click(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);        
        builder.setCancelable(true);
        builder.setTitle("Help");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          });
        AlertDialog alert = builder.create();
        alert.setMessage(getResources().getString(R.string.farecalc_btn_boardingstop_help));      
        alert.show();
	}

	/**
	 * Same pattern as the route help, with the alighting stop help text.
	 */
	public void btnHelpAlightingStop_Click(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);        
        builder.setCancelable(true);
        builder.setTitle("Help");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          });
        AlertDialog alert = builder.create();
        alert.setMessage(getResources().getString(R.string.farecalc_btn_alightingstop_help));      
        alert.show();
	}

	/* ------------------------------------------------------------------------- */
	
	private void clearSearch() {

        // Reset helper values
        ZalviRaHelper.fareCalcRouteListFilteredBoardingStops = null;
        // Shared search state is reset first, so that a picker opened next starts with no filter,
        // no search text and no prior selections.
        ZalviRaHelper.fareCalcRouteListFilteredAlightingStops = null;
        ZalviRaHelper.fareCalcRouteListSearchText = "";
        ZalviRaHelper.selectedFareCalculatorRoute = null;
        ZalviRaHelper.selectedFareCalculatorBoardingStop = null;
        ZalviRaHelper.selectedFareCalculatorAlightingStop = null;

        // Reset form
        DropDownCell routeCell = (DropDownCell)findViewById(R.id.cell_bus_route);
        // The route cell is cleared but not disabled, so it stays the one entry point into the
        // form. Every cell after it is disabled until the previous choice is made.
        routeCell.clear();

        DropDownCell directionCell = (DropDownCell)findViewById(R.id.cell_bus_direction);
        directionCell.clear();
        directionCell.setDropDownEnabled(false);

        DropDownCell boardingStopCell = (DropDownCell)findViewById(R.id.cell_boarding_stop);
        boardingStopCell.clear();
        boardingStopCell.setDropDownEnabled(false);

        DropDownCell alightingStopCell = (DropDownCell)findViewById(R.id.cell_alighting_stop);
        alightingStopCell.clear();
        alightingStopCell.setDropDownEnabled(false);

        selectCalculateYourFareTextView.setVisibility(View.GONE);
	}

	// update the fare calculator search view with returned fare list
	private void updateFareCalculatorView(String result) {

        // A null or blank result is how the task reports any network failure, because CallService
        // and getResults return an empty string on exceptions.
        if(result == null || result.trim().equals("")) {
            Toast.makeText(FareCalculatorActivity.this, "Dublin Bus: Error accessing the network", Toast.LENGTH_LONG).show();
            return;
        }

        try {

            Log.v("FareCalculatorActivity", "Response: " + result);

            FareCalculatorServiceParser fareCalcServiceParser = new FareCalculatorServiceParser();
            // Parsing happens inside the try block, so a malformed response ends in the generic
            // error toast from the catch block rather than leaving a half-built screen.
            fareCalcServiceParser.parse(result, FareCalculatorActivity.this);

            // There is always a result even if it is and empty list. Any errors should have the error message info.
            ZalviRaHelper.fareCalcFares = fareCalcServiceParser.getFareList();
            ZalviRaHelper.fareCalcErrorMessages = fareCalcServiceParser.getErrorList();

            // If there are fares to display lets display them; otherwise the error messages are shown.
            if (ZalviRaHelper.fareCalcFares.size() > 0 &&
                    (ZalviRaHelper.fareCalcErrorMessages == null || ZalviRaHelper.fareCalcErrorMessages.size() == 0)) {
                Log.d("FareCalculatorActivity", "Tada! " + ZalviRaHelper.fareCalcFares.size());

                TextView txtRouteNumber = (TextView)resultTopView.findViewById(R.id.txtRouteNumber);
                txtRouteNumber.setText(String.format("Route %s", ZalviRaHelper.selectedFareCalculatorRoute._number));

                TextView txtStageCount = (TextView)resultTopView.findViewById(R.id.txtNoStages);
                TextView txtHeaderDetail = (TextView)resultTopView.findViewById(R.id.txtRouteDirection);
                RelativeLayout boardingStopHeader = (RelativeLayout) resultTopView.findViewById(R.id.layoutBoardingStop);
                RelativeLayout alightingStopHeader = (RelativeLayout) resultTopView.findViewById(R.id.layoutAlightingStop);
                // Staged routes get a stage count, a direction description and both stop headers.
                // Non-staged routes show only the route description and hide the stop headers.
                if(ZalviRaHelper.selectedFareCalculatorRoute._isStaged) {
                    txtStageCount.setVisibility(View.VISIBLE);
                    // For example, boarding stage 98 and alighting stage 3 give "Stages (6)", as
                    // traced in getStageCount.
                    txtStageCount.setText(String.format("Stages (%s)", getStageCount(ZalviRaHelper.selectedFareCalculatorBoardingStop, ZalviRaHelper.selectedFareCalculatorAlightingStop)));
                    // Display appropriate description
                    if (ZalviRaHelper.selectedFareCalculatorRoute._direction.toUpperCase(Locale.UK).equals("O")) {
                        txtHeaderDetail.setText(String.format("%s - %s",
                                ZalviRaHelper.selectedFareCalculatorRoute._outboundFrom, ZalviRaHelper.selectedFareCalculatorRoute._outboundTowards));
                    } else {
                        txtHeaderDetail.setText(String.format("%s - %s",
                                ZalviRaHelper.selectedFareCalculatorRoute._inboundFrom, ZalviRaHelper.selectedFareCalculatorRoute._inboundTowards));
                    }
                    boardingStopHeader.setVisibility(View.VISIBLE);
                    TextView boardingStopType = (TextView)boardingStopHeader.findViewById(R.id.txtStopTypeName);
                    boardingStopType.setText(getResources().getString(R.string.farecalc_lbl_results_boardingat));
                    TextView boardingStopNo = (TextView)boardingStopHeader.findViewById(R.id.txtStopNumber);
                    boardingStopNo.setText(String.format("Stop %s", ZalviRaHelper.selectedFareCalculatorBoardingStop._stopNumber));
                    TextView boardingStopName = (TextView)boardingStopHeader.findViewById(R.id.txtStopName);
                    boardingStopName.setText(ZalviRaHelper.selectedFareCalculatorBoardingStop._description);
                    TextView boardingStopStageNo = (TextView)boardingStopHeader.findViewById(R.id.txtStageNo);
                    boardingStopStageNo.setText(String.format("%s", ZalviRaHelper.selectedFareCalculatorBoardingStop._stageNumber));

                    alightingStopHeader.setVisibility(View.VISIBLE);
                    TextView alightingStopType = (TextView)alightingStopHeader.findViewById(R.id.txtStopTypeName);
                    alightingStopType.setText(getResources().getString(R.string.farecalc_lbl_results_alightingat));
                    TextView alightingStopNo = (TextView)alightingStopHeader.findViewById(R.id.txtStopNumber);
                    alightingStopNo.setText(String.format("Stop %s", ZalviRaHelper.selectedFareCalculatorAlightingStop._stopNumber));
                    TextView alightingStopName = (TextView)alightingStopHeader.findViewById(R.id.txtStopName);
                    alightingStopName.setText(ZalviRaHelper.selectedFareCalculatorAlightingStop._description);
                    TextView alightingStopStageNo = (TextView)alightingStopHeader.findViewById(R.id.txtStageNo);
                    alightingStopStageNo.setText(String.format("%s", ZalviRaHelper.selectedFareCalculatorAlightingStop._stageNumber));
                } else {
                    txtStageCount.setVisibility(View.GONE);
                    txtHeaderDetail.setText(ZalviRaHelper.selectedFareCalculatorRoute._description);
                    boardingStopHeader.setVisibility(View.GONE);
                    alightingStopHeader.setVisibility(View.GONE);
                }

                // Get mergeAdapter
                MergeAdapter mergeAdapter = new MergeAdapter();

                // Rows appear in the order they are added: top summary, highlighted fares,
                // minimum-fare link, special stage notes, card image, full fare table and fare
                // notes.
                mergeAdapter.addView(resultTopView);

                // Converts 10 dp to pixels for the current screen. At a density of 2.0 this gives
                // 20 px, and dip10 / 2 gives 10 px.
                int dip10 = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
                                .getDisplayMetrics());

                RelativeLayout.LayoutParams fareParams;

                // For generating a new layout with different margins was required a separate declaration
                RelativeLayout.LayoutParams pdfParams;
                RelativeLayout resView;

                List<Fare> fareList = getFaresToDisplayInBigText();
                for (int j = 0; j < fareList.size(); j++) {
                    Fare f = fareList.get(j);

                    // First generate a container
                    resView = new RelativeLayout(this);

                    String fareRowLabel;

                    fareParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    fareParams.setMargins(dip10, 0, dip10, 0); // Left, Top, Right and Bottom

                    View adultFareView = View.inflate(FareCalculatorActivity.this, R.layout.fare_calc_adult_fare_view, null);
                    adultFareView.setLayoutParams(fareParams);
                    TextView txtAdultFarePrice = (TextView)adultFareView.findViewById(R.id.txtFareCalc_AdultFarePrice);
                    // For example, a cost of "2.50" produces the label "Fare - €2.50". The cost
                    // string is used as given, with no number formatting.
                    fareRowLabel = "Fare - \u20ac" + f.getCost();
                    txtAdultFarePrice.setText(fareRowLabel);
                    TextView txtAdultFareDetails = (TextView)adultFareView.findViewById(R.id.txtFareCalc_AdultFareDetails);

                    // Non-staged fares are drawn on a grey background with extra padding. Staged
                    // fares keep the layout's own look.
                    if(!ZalviRaHelper.selectedFareCalculatorRoute._isStaged) {
                        adultFareView.setBackgroundColor(getResources().getColor(R.color.light_grey_colour));
                        txtAdultFarePrice.setPadding(dip10, dip10 / 2, dip10, 0);
                        txtAdultFareDetails.setPadding(dip10, 0, dip10, 0);
                    }

                    // Details of the fare
                    if (f.getOuterSuburbanDetails() != null && !"".equals(f.getOuterSuburbanDetails().trim()))
                    {

                        String formattedText = String.format(getString(R.string.farecalc_fare_description_format), f.getOuterSuburbanDetails());

                        if(!ZalviRaHelper.selectedFareCalculatorRoute._isStaged) {
                            // For non-staged routes the last " - " becomes a line break. For
                            // example, "A - B - C" becomes "A - B" and "C", and the + 3 skips the
                            // three-character separator.
                            int lastIndexOfBorder = formattedText.lastIndexOf(" - ");
                            if(lastIndexOfBorder >=0) {
                                String firstLinePost = TextUtils.substring(formattedText, 0, lastIndexOfBorder);
                                String secondLinePost = TextUtils.substring(formattedText, lastIndexOfBorder + 3, formattedText.length());
                                formattedText = String.format("%s\n%s", firstLinePost, secondLinePost);
                            }
                        }

                        txtAdultFareDetails.setText(formattedText);
                    } else {
                        // Without outer suburban details the line is hidden entirely, so no empty
                        // row takes up space.
                        txtAdultFareDetails.setVisibility(View.GONE);
                    }
                    // End single adult ticket building

                    resView.addView(adultFareView);
                    mergeAdapter.addView(resView);
                }

                // Minimum Fare details
                if (ZalviRaHelper.selectedFareCalculatorRoute._isMinimumFare) {

                    String substringToColour = getString(R.string.timetable);
                    String formattedText = getString(R.string.farecalc_minimum_fare_text);

                    LinearLayout timetableLinkView = getTimetableLinkLayout(formattedText, substringToColour);

                    mergeAdapter.addView(timetableLinkView);
                }

                // Special Stage details
                if (ZalviRaHelper.fareCalcSpecialStageNotes.size() > 0) {

                    LinearLayout specialStageNotesView = getSpecialStageNotesLayout(ZalviRaHelper.fareCalcSpecialStageNotes);

                    mergeAdapter.addView(specialStageNotesView);
                }

                // Leap Card Image
                if(leapFareIsAvailable()) {
                    AbsListView.LayoutParams leapCardViewParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    resView = new RelativeLayout(this);
                    resView.setLayoutParams(leapCardViewParams);
                    // Adds 20 px of bottom padding under the image row.
                    resView.setPadding(0, 0, 0, 20); // Left, Top, Right and Bottom
                    // Add Results fields

                    pdfParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    pdfParams.setMargins(dip10, dip10, dip10, dip10);

                    ImageView imgLeapCardView = new ImageView(this);

                    imgLeapCardView.setLayoutParams(pdfParams);
                    imgLeapCardView.setImageResource(R.drawable.btn_db_leap);
                    imgLeapCardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(FareCalculatorActivity.this, WebActivity.class);
                            i.putExtra("WEBVIEW_URL", ZalviRaHelper.LEAP_CARD_WEBSITE_URL);
                            i.putExtra("TITLE_MESSAGE", ZalviRaHelper.LEAP_CARD_WEBSITE_URL.replace("http://", "")); // url != display name
                            startActivity(i);
                        }
                    });

                    resView.addView(imgLeapCardView);
                    mergeAdapter.addView(resView);
                }

                // Inner list holding the full fare table under a header row. It is added to the
                // outer merge adapter as a single view.
                ListView faresListView = new ListView(this);
                faresListView.setBackgroundColor(getResources().getColor(R.color.white_colour));
                faresListView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                faresListView.setPadding(faresListView.getPaddingLeft(), dip10 / 2, faresListView.getPaddingRight(), faresListView.getPaddingBottom());

                faresListView.setDivider(null);
                faresListView.setDividerHeight(0);
                mergeAdapter.addView(faresListView);

                // Add header using view inflater to align text nicely
                View v = View.inflate(FareCalculatorActivity.this, R.layout.list_header_fare, null);
                faresListView.addHeaderView(v);

                FareListArrayAdapter fareArrayAdapter = new FareListArrayAdapter(
                        this, R.layout.list_item_fare, ZalviRaHelper.fareCalcFares);
                faresListView.setAdapter(fareArrayAdapter);

                // The same adapter also backs the inner list. Adding it to the merge adapter puts
                // its rows into the outer list as well.
                mergeAdapter.addAdapter(fareArrayAdapter);

                // Fare notes are joined with blank lines into one text block, in their list order.
                if (ZalviRaHelper.fareNotes.size() > 0) {

                    AbsListView.LayoutParams fareNotesViewParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    resView = new RelativeLayout(this);
                    resView.setLayoutParams(fareNotesViewParams);
                    resView.setBackgroundColor(getResources().getColor(R.color.white_colour));
                    resView.setPadding(dip10, dip10, dip10, dip10); // Left, Top, Right and Bottom
                    // Add Results fields

                    pdfParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    pdfParams.setMargins(dip10, dip10, dip10, dip10);

                    TextView txtFareNotes = new TextView(this);
                    txtFareNotes.setBackgroundColor(getResources().getColor(R.color.fare_calc_fare_row_even));
                    txtFareNotes.setSingleLine(false);
                    txtFareNotes.setTextSize(15);
                    txtFareNotes.setTextColor(getResources().getColor(R.color.fare_calc_fare_notes));
                    txtFareNotes.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    txtFareNotes.setPadding(dip10, dip10, dip10, dip10);
                    txtFareNotes.setText(TextUtils.join("\n\n", ZalviRaHelper.fareNotes));

                    resView.addView(txtFareNotes);
                    mergeAdapter.addView(resView);
                }

                // A new MergeAdapter replaces the previous one each time, so a second calculation
                // does not append to the earlier results.
                resultListView.setAdapter(mergeAdapter);

                showBackButton();
                // Switches to the results screen after the back button is shown. onBackPressed on
                // index 1 later restores the menu and info buttons.
                animator.setDisplayedChild(1);
            } else {
                Log.d("FareCalculatorActivity", "Aww :(");
                // The service's error messages, or a general one when it gave none.
                Toast.makeText(FareCalculatorActivity.this, ZalviRaHelper.fareCalcErrorMessages.size() > 0 ?
                        TextUtils.join("\n", ZalviRaHelper.fareCalcErrorMessages) : "No fare was found for this journey", Toast.LENGTH_LONG).show();
            }
        } catch(Exception ex) {
            // Any exception raised while parsing or building the views is logged here and reported
            // to the user with a generic toast.
            Log.e("FareCalculator", "updateView Error: " + ex.getMessage()); // Some error
            Log.e("FareCalculator", "updateView Error: " + ex.getStackTrace().toString());
            Toast.makeText(FareCalculatorActivity.this, "Dublin Bus: An error has occurred", Toast.LENGTH_LONG).show();
        }
	}

    /**
     * Scans fares in order and stops at the first category whose upper-cased name contains "LEAP".
     * An empty fare list returns false.
     */
    private boolean leapFareIsAvailable()
    {
        boolean isLeapFareAvailable = false;
        for (int i = 0; i < ZalviRaHelper.fareCalcFares.size(); i++) {
            Fare f = ZalviRaHelper.fareCalcFares.get(i);

            if(f.getFareCategoryName().toUpperCase(Locale.UK).contains("LEAP"))
            {
                isLeapFareAvailable = true;
                break;
            }
        }
        return isLeapFareAvailable;
    }

    /**
     * Chooses the fares shown in large text. Xpresso2Fare comes first when present. The first fare
     * is added after it unless both have the same category and details. Only when neither exists
     * does the method fall back to the whole fare list.
     */
    private List<Fare> getFaresToDisplayInBigText()
    {
        List<Fare> fares = new ArrayList<>();

        // Generate main fares:
        // If the Xpresso2Fare is available display it.
        // If the first fare is available display it unless it is the same as the xpresso fare
        if(ZalviRaHelper.fareCalcXpresso2Fare != null)
        {
            fares.add(ZalviRaHelper.fareCalcXpresso2Fare);
        }
        if(ZalviRaHelper.fareCalcFirstFare != null)
        {
            if(ZalviRaHelper.fareCalcXpresso2Fare == null ||
                    (ZalviRaHelper.fareCalcXpresso2Fare != null && !faresAreEqual(ZalviRaHelper.fareCalcFirstFare, ZalviRaHelper.fareCalcXpresso2Fare)))
            {
                fares.add(ZalviRaHelper.fareCalcFirstFare);
            }
        }
        if(fares.size() == 0)
        {
            // If there are no fares to show get adult fares and highest price
            Fare highestFare = null;
            // The fallback keeps every fare whose trimmed, upper-cased category equals "ADULT
            // CASH". While scanning, it also tracks the most expensive fare, comparing costs
            // parsed as doubles. For example, "2.00" and "3.30" leave the 3.30 fare.
            for (int j = 0; j < ZalviRaHelper.fareCalcFares.size(); j++) {
                Fare f = ZalviRaHelper.fareCalcFares.get(j);

                if(f.getFareCategoryName().toUpperCase(Locale.UK).trim().equals("ADULT CASH"))
                {
                    fares.add(f);
                }

                if(highestFare == null || Double.parseDouble(f.getCost()) > Double.parseDouble(highestFare.getCost()))
                {
                    highestFare = f;
                }
            }
            // The highest-cost fare is used only when no adult cash fare matched. The caller runs
            // this only when the fare list is non-empty, so the loop has already set it.
            if(fares.size() == 0)
            {
                fares.add(highestFare);
            }
        }
        return fares;
    }

    /**
     * Two fares count as equal when their category name and outer suburban details both match
     * exactly. The comparison is made on the shared first and Xpresso2Fare fields.
     */
    private boolean faresAreEqual(Fare f1, Fare f2)
    {
        return ZalviRaHelper.fareCalcFirstFare.getFareCategoryName().equals(ZalviRaHelper.fareCalcXpresso2Fare.getFareCategoryName()) &&
                ZalviRaHelper.fareCalcFirstFare.getOuterSuburbanDetails().equals(ZalviRaHelper.fareCalcXpresso2Fare.getOuterSuburbanDetails());
    }

	/* ------------------------------------------------------------------------- */
	private LinearLayout getTimetableLinkLayout(String formattedText, String boldText)
	{
		// The bold text is coloured but kept at normal weight, because Typeface.NORMAL is passed
		// as the style.
		Spannable messageText = buildSpannableText(formattedText, boldText, R.color.date_colour, Typeface.NORMAL);
		
		LinearLayout timetableLinkView = (LinearLayout)LinearLayout.inflate(this, R.layout.fare_calc_timetable_link_view, null);
   	 
		TextView timetableLinkText = (TextView)timetableLinkView.findViewById(R.id.timetableLinkText);
		timetableLinkText.setText(messageText);

		return timetableLinkView;
	}	

	/**
	 * Joins the notes with blank lines, in list order. The caller passes a non-empty list.
	 */
	private LinearLayout getSpecialStageNotesLayout(List<String> responseList)
	{
		LinearLayout specialStageNotesView = (LinearLayout)LinearLayout.inflate(this, R.layout.fare_calc_special_stage_notes_view, null);
   	 
		TextView specialStageNotesText = (TextView)specialStageNotesView.findViewById(R.id.specialStageNotesText);

        String s = TextUtils.join("\n\n", responseList);

        specialStageNotesText.setText(s);
		
		return specialStageNotesView;
	}

	/**
	 * Applies a colour span and a style span over the first occurrence of stringToColour. For
	 * example, if the text starts at index 7 and is 5 characters long, both spans cover 7 to 12.
	 * EXCLUSIVE_EXCLUSIVE stops the spans from growing over text inserted at either edge.
	 */
	private Spannable buildSpannableText(String formattedText, String stringToColour, int textColour, int typeface)
	{
		Spannable messageText = new SpannableString(formattedText);			

        // Get position of string to format
        int messageTextStartPosition = formattedText.indexOf(stringToColour);
        int messageTextStringLength = stringToColour.length() + messageTextStartPosition;

		messageText.setSpan(new ForegroundColorSpan(getResources().getColor(textColour)), messageTextStartPosition, messageTextStringLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		messageText.setSpan(new StyleSpan(typeface), messageTextStartPosition, messageTextStringLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return messageText;
	}

    /**
     * Counts the stages from boarding to alighting, inclusive. Stage numbers wrap after 99, so an
     * alighting stage lower than the boarding stage has 100 added. For example, 98 to 3 becomes 98
     * to 103, which is 6 stages, or 5 when the alighting stop is a stage point. If the result
     * would be 0, for example the same stage ending on a stage point, it is raised to 1.
     */
    private int getStageCount(Stop boardingStop, Stop alightingStop)
    {
        int stageCount;
        int beginStage = Integer.parseInt(boardingStop._stageNumber);
        int endStage = Integer.parseInt(alightingStop._stageNumber);

        if(endStage < beginStage) // gone past 99
        {
            endStage += 100;
        }
        stageCount = endStage - beginStage + 1;

        if(alightingStop._isStagePoint) // don't include if finishes on the stage point
        {
           stageCount -= 1;
        }

        if(stageCount == 0)
        {
            stageCount = 1;
        }
        return stageCount;
    }

	/**
	 * Opens the timetable for the selected route. It is reached from the minimum-fare row added in
	 * updateFareCalculatorView, so a route is already selected.
	 */
	public void onTimetableLinkClicked(View v) {
        Intent i = new Intent(this, TimetablesActivity.class);
        i.putExtra("ROUTE_NUMBER", ZalviRaHelper.selectedFareCalculatorRoute._number);
        startActivity(i);
    }

	/* ------------------------------------------------------------------------- */
	
	private void displayInfoScreen()
	{
			// The title changes to "Information" here, and onBackPressed restores the fare
			// calculator title when leaving index 2.
			TextView textviewTitle = (TextView)findViewById(R.id.textview);
			textviewTitle.setText("Information");

			loadUrl();
			showBackButton();
			animator.setDisplayedChild(2);
	}
	
	private void showMenuButton()
	{
		// Restores the menu icon on the left, the state buttonLeftClick expects on index 0.
		leftButton.setImageDrawable( getResources().getDrawable(R.drawable.menu_button_selector) );
		leftButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));
		leftButton.setVisibility(View.VISIBLE);
	}
	
	private void showInfoButton()
	{
		rightButton.setImageDrawable( getResources().getDrawable(R.drawable.info_button) );
		rightButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));
		rightButton.setVisibility(View.VISIBLE);		
	}
	
	private void showBackButton()
	{
		// Turns the left button into back. The right button is made INVISIBLE rather than GONE, so
		// it keeps its space and the title stays in place.
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setImageDrawable( getResources().getDrawable(R.drawable.back_button) );
		leftButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button));		
		
		rightButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onBackPressed() {
        // Index 0 leaves the activity. Indices 1 and 2 return to the search form and restore the
        // header buttons, and index 2 also restores the title, because only the info screen
        // changes it.
        switch (animator.getDisplayedChild()) {
            case 0:
                super.onBackPressed();
                break;
            case 1:
                showMenuButton();
                showInfoButton();
                animator.setDisplayedChild(0);
                break;
            case 2:
                showMenuButton();
                showInfoButton();
                TextView textviewTitle = (TextView)findViewById(R.id.textview);
                textviewTitle.setText(getString(R.string.farecalc_title));
                animator.setDisplayedChild(0);
                break;
            default:
                throw new RuntimeException(String.format("Unexpected child displayed: %s", animator.getDisplayedChild()));
        }
	}

	/**
	 * Its onClick does nothing, so OK just lets the error dialog close.
	 */
	class ErrorDialogClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			return;
			
		}  
	}

    /* ------------------------------------------------------------------------- */
    private class FareCalculatorServiceTask extends AsyncTask<String, Void, String> {

        /**
         * The context argument is not stored. The task reaches the activity's views through the
         * enclosing instance.
         */
        public FareCalculatorServiceTask(Context context) {
        
	    }
	
	    /**
	     * Builds the request from the shared selections. Non-staged routes send direction "o" and
	     * stop numbers "0", and staged routes send their chosen direction and stops. The four
	     * values fill fareCalcUrl's format slots in the order route, lower-cased direction,
	     * boarding stop, alighting stop. The body is returned as UTF-8 text. Network and protocol
	     * exceptions return an empty string, which the UI treats as a network error.
	     */
	    public String CallService() {
	    	
	    	// Route Number
	    	String routeNumber = ZalviRaHelper.selectedFareCalculatorRoute._number;
            // Direction - set outbound as default
            String direction = "o";
            if (ZalviRaHelper.selectedFareCalculatorRoute._isStaged)
                direction =  ZalviRaHelper.selectedFareCalculatorRoute._direction;
	    	// Set boarding and alighting to 0 for non staged routes
            String boardingStopNo = "0";
            String alightingStopNo = "0";
            if(ZalviRaHelper.selectedFareCalculatorRoute._isStaged) {
                // Boarding Stop Number
                boardingStopNo = ZalviRaHelper.selectedFareCalculatorBoardingStop._stopNumber;
                // Alighting Stop Number
                alightingStopNo = ZalviRaHelper.selectedFareCalculatorAlightingStop._stopNumber;
            }
		    // Calling a web service that takes parameters
            Object[] args = {routeNumber, direction.toLowerCase(Locale.UK), boardingStopNo, alightingStopNo};

            DefaultHttpClient httpClient = new DefaultHttpClient();
            
            HttpParams httpParameters = httpClient.getParams();
		    
		    // Connection Timeout
		    int timeoutConnection = 10000;

		    // Waits 10 seconds to connect and 15 seconds between data reads.
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    
		    // Set the default socket timeout (SO_TIMEOUT) 
		    // in milliseconds which is the timeout for waiting for data.
		    int timeoutSocket = 15000;
		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);	
		    
		    HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), true);				
		    HttpGet httpGet = new HttpGet(String.format(ZalviRaHelper.fareCalcUrl, args));
            try
            {
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity resEntity = response.getEntity();
                InputStream is = null;
                if (resEntity != null) {
                    is = resEntity.getContent();
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                int readBytes = 0;
                byte[] buffer = new byte[1024];
                // Copies the body in 1024-byte chunks until read returns -1, so a body of any
                // length is collected in memory before decoding.
                while((readBytes = is.read(buffer)) != -1){
                    body.write(buffer, 0, readBytes);
                }
                return body.toString("UTF-8");
            }
            catch (ConnectTimeoutException e)
            {
                e.printStackTrace();
                return "";
            }
            catch (ClientProtocolException e)
            {
                e.printStackTrace();
                return "";
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return "";
            }
            finally
            {
                // Shuts the connection manager down on every path, including the early returns.
                // Each call builds its own client, so nothing is reused between requests.
                httpClient.getConnectionManager().shutdown();
            }
	    }
    
	    /**
	     * Catches any exception CallService lets through, including runtime ones, and returns an
	     * empty string instead. This way doInBackground always hands onPostExecute a string.
	     */
	    private String getResults() {
            String result = "";
            try {
                result = CallService();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
            return result;
	    }
    
        @Override
        protected String doInBackground(String... params) {
    
    	   // Runs off the UI thread, which is why all view work waits for onPostExecute.
    	   return getResults();
    
        }
    
        @Override
        protected void onPostExecute(String result) {
    
            // Runs on the UI thread. The spinner is hidden before the view update, so it
            // disappears on success and on failure alike.
            try {
                if(progressBar != null)
                    progressBar.setVisibility(View.INVISIBLE);
                updateFareCalculatorView(result);
    
            } catch (Exception e) {
                e.printStackTrace();
    
            }
        }
    
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts.
            if(progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
        }
    }    
    
	/**
	 * On the search form the left button toggles the navigation drawer. On results or info it
	 * behaves exactly like the system back key.
	 */
	public void buttonLeftClick(View v) {
        switch (animator.getDisplayedChild()) {
            case 0:
                NavigationDrawerHelper.toggleDrawer(navigationDrawer);
                break;
            case 1:
            case 2:
                onBackPressed();
                break;
            default:
                throw new RuntimeException(String.format("Unexpected child displayed: %s", animator.getDisplayedChild()));
        }

    }

    @Override
    protected boolean isActivityAtHomeLevel() {
        // Only the search form counts as the home level. Results and info are treated as nested
        // screens.
        return animator.getDisplayedChild() == 0;
    }

    public void buttonRightClick(View v) {
		// Always opens the information page. The button is made invisible while results or info
		// are showing.
		displayInfoScreen();
	}

    /* ------------------------------------------------------------------------- */

    @Override
	public void onStart(){
	    // This and the other three lifecycle overrides below only call the superclass.
	    super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	final class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads every link in the same WebView and returns true, so navigation stays on the
			// info screen instead of going to an external browser.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Fills and shows the shared dialog with the WebView's error description. The
			// spinner's visibility is left to onPageFinished.
			alertDialog.setTitle("Error");
			alertDialog.setMessage(description);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new ErrorDialogClickListener());
			alertDialog.show();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			try{
				// The spinner follows page loads, and onPageFinished hides it again. The try
				// blocks keep a view failure from breaking the WebView callback.
				if(progressBar != null)
					progressBar.setVisibility(View.VISIBLE);
			} catch (Exception e){
				e.printStackTrace();

			}
		}

		@Override
		public void onPageFinished(WebView view, String url){
			super.onPageFinished(view, url);
			try{
				if(progressBar != null)
					progressBar.setVisibility(View.INVISIBLE);
			} catch (Exception e){
				e.printStackTrace();

			}
		}

	}

	private void loadUrl() {
		// The spinner is shown before loading starts, so it appears even before onPageStarted
		// fires. onPageFinished hides it.
		progressBar.setVisibility(View.VISIBLE);
		infoWebView.loadUrl("http://www.zalvira.ie/en/Fare-Calculator/How-to-use/");
	}	
}
