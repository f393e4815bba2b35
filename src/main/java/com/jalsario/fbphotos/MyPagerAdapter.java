/*
 * Supplies the 160 pages of a ViewPager, each a zoomable image over a progress spinner, and tracks
 * which pic from a list sits on which page. In the dogs mode page 0 shows a bundled splash image
 * and other pages cycle through URLs from the rand_bgs array. In friend-pics mode each page draws
 * a random unused pic index the first time it is built and keeps it in inUsePicIds, so the order
 * can be handed out by getPicOrder and passed to a later constructor. addToPager and returnToStart
 * switch mode and force a full rebuild through forceRedraw and getItemPosition. Page selection
 * updates the action bar, and removePic blacklists the current pic and swaps in another or a
 * filler image.
 */
package com.jalsario.fbphotos;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.download.URLConnectionImageDownloader;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class MyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener
{
	/**
	 * Index into rand_bgs of the last filler URL used; it is advanced before each use.
	 */
	private int rand_bg_counter;
	private ImageLoader imageLoader;
	
	public static final int MODE_FRIEND_PICS = 1;
	public static final int MODE_HELP = 2; 
	public static final int MODE_JUST_DOGS = 3; 
	
	/**
	 * Fixed page count returned by getCount, and the length of a fresh inUsePicIds.
	 */
	private static final int count = 160;

	/**
	 * Null until addToPager and again after returnToStart; while it is null every page except the
	 * splash page shows a filler URL.
	 */
	private ArrayList<Pic> pics = null;
	
	/**
	 * Counts pic slots taken so far, removed pics included; it is compared with pics.size() to
	 * decide whether another unused pic can still be drawn.
	 */
	private int numOfPoppedImages = 0;
	/**
	 * Indices of removed pics, which getNextRandomPicId skips; it restarts whenever a new list
	 * arrives or the start mode returns.
	 */
	private ArrayList<Integer> blackList = new ArrayList<Integer>();
	/**
	 * Pic index of the page last reported selected, or -1. It also serves as the view id for
	 * finding that page's image view, because an image view holding a pic takes the pic index as
	 * its id.
	 */
	private int curSelectedId = -1;
	private Random rgen = new Random();
	private ActionBar abar;
	/**
	 * Maps each page position to a pic index, with -1 meaning not yet assigned.
	 */
	private int [] inUsePicIds;
	private boolean showedNoFriendsMessage = false;
	private boolean showedNoNewLimitedPicsMessage = false;
	private boolean forceRedraw  = false;
	/**
	 * True when the constructor got a saved order. The next addToPager keeps that order once
	 * instead of clearing it, then clears this flag.
	 */
	private boolean haveOldPicOrderCache= false;
	private final String [] rand_bgs;
	private int currentMode = MODE_JUST_DOGS;
    private ViewPager mPager;
    private Context mContext;
	
	MyPagerAdapter(Context context,ViewPager vPager,int [] oldInUsePicIds ,ActionBar actionBar){
		this.mContext = context;
		mPager = vPager;
		
		abar = actionBar;
		
		rand_bgs = mContext.getResources().getStringArray(R.array.rand_bgs);
		
		// A saved order is reused as given, and the popped count is the number of leading entries
		// that are not -1, so {4, 9, -1, ...} gives 2.
		if (oldInUsePicIds != null){
			haveOldPicOrderCache = true;
			inUsePicIds = oldInUsePicIds;
			int i;
			for (i = 0;i <inUsePicIds.length && inUsePicIds[i] != -1;i++);
			numOfPoppedImages = i;
		}
		else{
			inUsePicIds = new int[count];
			numOfPoppedImages = 0;
			for (int i=0;i<inUsePicIds.length;i++) {
				inUsePicIds[i] = -1;
			}
		}
		
		
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
	    .build();
		
		
		// Downloads use a 10000 ms connect timeout and a 20000 ms read timeout.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)
    	.defaultDisplayImageOptions(defaultOptions)
    	.imageDownloader(new URLConnectionImageDownloader(10000, 20000))
    	.build();
		
		//just init here
		imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, so building an adapter configures it for
		// everyone.
		imageLoader.init(config);
	}

    /**
     * Builds one page: child 0 of the inflated layout is the zoomable image and child 1 is the
     * spinner. The view id starts at -2, which marks a page holding no pic; only a page that gets
     * a valid pic index takes that index as its id.
     */
    @Override public Object instantiateItem(View collection, int position) {		
      ViewGroup viewGroup = (ViewGroup)((LayoutInflater)
          collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
          .inflate(R.layout.image_page, null);	
      ImageViewTouch tImg = (ImageViewTouch) viewGroup.getChildAt(0);
      final ProgressBar pb_spinner = (ProgressBar) viewGroup.getChildAt(1);
      
      tImg.setFitToScreen(true);
      tImg.setId(-2);
      
      if (currentMode == MODE_JUST_DOGS){
    	  if (position == 0){
    		  showDefaultBG(tImg,pb_spinner);
    	  }
    	  else{
    		  showNetPic(tImg,pb_spinner);
    	  }
      }
      else if (pics != null){
    	
	      int id = -1;
	      // The first visit to a position draws a fresh random pic while unused ones remain; later
	      // visits reuse the stored index, so a page keeps its pic when it is rebuilt.
	      if (inUsePicIds[position] == -1 && numOfPoppedImages < pics.size()){
	    	  numOfPoppedImages++;
	    	  id= getNextRandomPicId(position);
	    	  inUsePicIds[position] = id;
	      }
	      else if (inUsePicIds[position] != -1){
	    	  id = inUsePicIds[position];
	      }
	      
	      // A filler image is shown when no pic could be assigned, for example once
	      // numOfPoppedImages has reached pics.size().
	      if (id != -1 && id < pics.size()){
	    	  displaySpinnerThenImage(pics.get(id).get_source(),tImg,pb_spinner);
	    	  tImg.setId(id);
	      }    
	      else{
	    	  showNetPic(tImg,pb_spinner);
	      }
      }
      else{
    	  showNetPic(tImg,pb_spinner);
      }
      
      // The title for the current page is set when the page is built, not only on selection.
      if (position == mPager.getCurrentItem())
    	  updateInfoCon(position);
        
      tImg.setSingleTapListener(new ourSingle(tImg));
      tImg.setDoubleTapListener(new ourDouble(tImg));
      
      ((ViewPager) collection).addView(viewGroup,0);
      return viewGroup;
    }
    
    /**
     * When offline nothing is requested, so the view and spinner are left as they are.
     */
    private void displaySpinnerThenImage(String url, final ImageViewTouch tImg,final ProgressBar pb_spinner) {
    	if (isOnline(mContext))
    		imageLoader.displayImage(url, tImg,new ImageLoadingListener(){

			@Override
			public void onLoadingCancelled() {
			}

			@Override
			public void onLoadingFailed(FailReason failReason) {
				Log.e("i","IMAGE FAILED TO LOAD : " + failReason);
				
				// A failed load moves on to the next filler URL; if that load also fails, this
				// repeats with the one after it.
				showNetPic(tImg,pb_spinner);
			}

			@Override
			public void onLoadingStarted() {
				if (pb_spinner.getVisibility() != View.VISIBLE)
					pb_spinner.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingComplete(Bitmap loadedImage) {
				if (tImg != null){
					tImg.setVisibility(View.VISIBLE);
					tImg.setImageBitmap(loadedImage, true);
				}
				if (pb_spinner != null)
					pb_spinner.setVisibility(View.GONE);
				
			}});
	}
    
    /**
     * Cycles through rand_bgs. The counter is advanced before use and wraps at the array length,
     * so with three URLs the indices go 1, 2, 0, 1.
     */
    private void showNetPic(ImageViewTouch tImg,ProgressBar pb_spinner) {
    	rand_bg_counter++;
    	
    	if (rand_bg_counter == rand_bgs.length) rand_bg_counter = 0;
    	
    	displaySpinnerThenImage(rand_bgs[rand_bg_counter], tImg, pb_spinner);
	}


	/**
	 * Sets the bundled splash drawable directly, without the loader, and hides the spinner.
	 */
	private void showDefaultBG(ImageView tImg, ProgressBar pb_spinner) {
    	if (tImg != null){
    		tImg.setImageResource(R.drawable.bg_splash);
    		tImg.setVisibility(View.VISIBLE);
    	}
    	if (pb_spinner != null)
				pb_spinner.setVisibility(View.GONE);
	}

	/**
	 * Casts the context to LoginScreen, so the adapter must be built with that activity as its
	 * context.
	 */
	private void doToggleProfile(int src,boolean isMin,boolean isMax){
		((LoginScreen)mContext).toggleProfile(src,isMin,isMax);
	}
	
    /**
     * Switches to friend-pics mode. Unless a saved order is pending, every page assignment is
     * cleared so pages draw new random pics; the blacklist always restarts.
     */
    public void addToPager(ArrayList<Pic> the_pics,boolean fromSQL){
    	this.currentMode = MODE_FRIEND_PICS;
    	this.pics = the_pics;
    	if (!haveOldPicOrderCache){
    		for (int i=0;i<inUsePicIds.length;i++){
    			inUsePicIds[i] = -1;
    		}
    		numOfPoppedImages = 0;
    	}
    	else haveOldPicOrderCache = false;
    	
    	blackList = new ArrayList<Integer>();
    	redrawPager(fromSQL);
    }
    

	/**
	 * Setting forceRedraw around notifyDataSetChanged makes getItemPosition return POSITION_NONE,
	 * so the pager drops and rebuilds every page instead of keeping the existing views.
	 */
	public void redrawPager(boolean force) {
		if (force) this.forceRedraw = true;
    	
		this.notifyDataSetChanged();
		
		if (force) this.forceRedraw = false;
	}

	@Override  public void destroyItem(View collection, int position, Object view)
    {
      ((ViewPager) collection).removeView((View) view);
    }

    @Override public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }


    /**
     * Pager state is not saved here. getPicOrder exposes the page order for the caller to keep.
     */
    @Override public Parcelable saveState() { 
      return null; 
    }
    
    @Override
    public int getCount()
    {
        return count;
    }
    
	@Override
	public void onPageScrollStateChanged(int position) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int pos) {
		updateInfoCon(pos);
	}
	
	/**
	 * Uses the pic on page pos for the action bar, with its user name as the title and its
	 * creation time as the subtitle. A null pos, an unassigned page or another mode gives the
	 * title "FBphotos", no subtitle and a curSelectedId of -1.
	 */
	public void updateInfoCon(Integer pos){
		
		String name = "FBphotos";
		String date = "";
		if(pos != null){
			// inUsePicIds is read before the mode check, so pos must lie within 0..count-1.
			int the_id = inUsePicIds[pos];
			if (pics != null)Log.e("i","Page selected is FIRING POS : " + pos+" , the_id : " + the_id+", pics.size() : " + pics.size());
			if (currentMode == MODE_FRIEND_PICS && pics != null && the_id != -1 && the_id < pics.size()) {
				curSelectedId = the_id;
				name = pics.get(the_id).get_u_name();
				date = formatCoolDate(pics.get(curSelectedId).get_created_time());
			}
			else {
				curSelectedId = -1;
			}
		}
		else curSelectedId = -1;

		abar.setTitle(name);
		if (date.equals("")){
			abar.setSubtitle(null);
			Log.e("i","SETTING TITLE BACK TO FBphotos!!!!! POS IS : "+ ((pos ==null)? "null" : ""+pos));
		}
		else abar.setSubtitle(date);
	}

	/**
	 * Builds "day/month/year hours:minutes" from epoch milliseconds in the default time zone.
	 * getMonth is 0-based and getYear counts from 1900, hence the offsets, and a minute value of 5
	 * is padded to "05".
	 */
	@SuppressWarnings("deprecation")
	private String formatCoolDate(Long sqldate) {
		Date d = new Date(sqldate);
		String mins = ""+d.getMinutes();
		if (d.getMinutes() < 10) {
			mins =  "0"+mins;
		}
		return d.getDate()+"/"+(d.getMonth()+1)+"/"+(d.getYear()+1900)+" "+d.getHours()+":"+mins;
	}
	
	int random_catcher = 0;
	// Picks a random pic index not in use and not blacklisted; gives up after 50 tries for this pick and returns pos
	private int getNextRandomPicId(int pos){
		int i;
		boolean foundAMatch;
		random_catcher = 0;
		
		// Each try draws from 0..pics.size()-1 and rejects indices already on a page or
		// blacklisted. The in-use scan stops at the first -1 slot, so only the leading assigned
		// positions are checked.
		while (true){
			random_catcher++;
			if (random_catcher > 50) {
				break;
			}
			int nextRandAttempt = rgen.nextInt(pics.size());
			foundAMatch = false;
			
			for (i=0;i<inUsePicIds.length && inUsePicIds[i] != -1 ;i++){
				if (nextRandAttempt == inUsePicIds[i]) {
					foundAMatch = true;
					break;
				}
			}
			
			for (i=0;i<blackList.size();i++){
				if (nextRandAttempt == blackList.get(i)) {
					foundAMatch = true;
					break;
				}
			}
			
			if (!foundAMatch){
				return nextRandAttempt;
			}
		}
		
		random_catcher = 0;
		Log.e("i","caught a RANDOM bug!");
		return pos;
	}
	
	
	

	/**
	 * A single tap asks the activity to toggle with source 0, then zooms back to 1x over 200 ms
	 * unless the scale is already below 1.021.
	 */
	private class ourSingle 	implements ImageViewTouch.OnImageViewTouchSingleTapListener {
		
		private ImageViewTouch tImg;

		public ourSingle(ImageViewTouch tImg) {
			super();
			this.tImg = tImg;
		}

		@Override
		public void onSingleTap() {
			boolean isMin = tImg.getScale() < 1.021;
			
			doToggleProfile(0,false,false);
			 if (!isMin) { tImg.zoomTo(1.0f,200f); }
		}
	}
	
	/**
	 * A double tap passes source 1 to the activity, along with whether the scale is near 1x (below
	 * 1.02) or near 2x (above 1.98).
	 */
	private class ourDouble 	implements ImageViewTouch.OnImageViewTouchDoubleTapListener {
		
		private ImageViewTouch tImg;

		public ourDouble(ImageViewTouch tImg) {
			super();
			this.tImg = tImg;
		}

		@Override
		public void onDoubleTap() {
			boolean isMin = tImg.getScale() < 1.02;
			boolean isMax = tImg.getScale() > 1.98;
			
			doToggleProfile(1,isMin,isMax);
		}
		
	}

	/**
	 * Acts only when the selected page's image view, found by the id curSelectedId, holds a pic,
	 * meaning its id is not -2.
	 */
	public void removePic() {
		int id = curSelectedId;
		ImageViewTouch tImg = (ImageViewTouch) mPager.findViewById(id);
		if (tImg != null && tImg.getId() != -2){
			// The blacklist keeps the removed pic from being picked again. The count then includes
			// the replacement, so a pic is left while it stays within pics.size().
			blackList.add(id);
			numOfPoppedImages++;
			
			tImg.clear();
			int pos = mPager.getCurrentItem();
			ViewGroup vg = (ViewGroup) tImg.getParent();
			ProgressBar pb = (ProgressBar) vg.getChildAt(1);
			// Example: with 10 pics and 10 popped, a removal raises the count to 11, which exceeds
			// 10, so the page gets a filler and a message instead of a replacement.
			if (numOfPoppedImages <= pics.size()){
				int new_id= getNextRandomPicId(pos);
				tImg.setId(new_id);
				inUsePicIds[pos] = new_id;
				updateInfoCon(pos);
				displaySpinnerThenImage(pics.get(new_id).get_source(), tImg, pb);
			}
			else {
				// The position becomes unassigned and its view is marked as holding no pic.
				inUsePicIds[pos] = -1;
				tImg.setId(-2);
				showNetPic(tImg, pb);
				
				//show answer
				int currentLimit = ((LoginScreen)mContext).getCurrentLimit();
				// Each message appears at most once per adapter, tracked by its own flag.
				if (currentLimit != LoginScreen.PICS_ALL){
					if (!showedNoNewLimitedPicsMessage){
						showedNoNewLimitedPicsMessage = true;
						
						Resources res = mContext.getResources();
						String s1 = res.getString(R.string.shouldChangeLimitMessage);
						int time_id = -1;
						// The week, month and year limits map to their strings.
						switch(currentLimit){
						case LoginScreen.PICS_WEEK:
							time_id = R.string.week;
							break;
						case LoginScreen.PICS_MONTH:
							time_id = R.string.month;
							break;
						case LoginScreen.PICS_YEAR:
							time_id = R.string.year;							
							break;
						}
						s1+=" "+res.getString(time_id);
						
						Toast.makeText(mContext,s1, Toast.LENGTH_LONG).show();
					}
					
				}
				else{
					if (!showedNoFriendsMessage){
						showedNoFriendsMessage = true;
						Toast.makeText(mContext, R.string.getMoreFriends, Toast.LENGTH_LONG).show();
					}
					
				}
				
				// Resets the title and clears the selection, since the page now shows no pic.
				updateInfoCon(null);
			}
		}

	}

	/**
	 * Returns the live array in friend-pics mode and null in any other mode.
	 */
	public int[] getPicOrder() {
		return (currentMode == MODE_FRIEND_PICS ? inUsePicIds : null);
	}

	/**
	 * Returns the selected pic's p_id, or -1 when no valid pic is selected.
	 */
	public Long getCurrentPhotoId() {
		return ((pics != null && curSelectedId != -1 && curSelectedId < pics.size()) ? pics.get(curSelectedId).get_p_id() : -1);
	}

	/**
	 * Finds the selected page by its pic-index view id and does nothing when no view matches, for
	 * example when curSelectedId is -1.
	 */
	public void showSpinnerOnCurrent() {
		ImageViewTouch tImg = (ImageViewTouch) mPager.findViewById(curSelectedId);
		if (tImg != null){
			ViewGroup vg = (ViewGroup) tImg.getParent();
			ProgressBar pb = (ProgressBar) vg.getChildAt(1);
			if (pb != null) pb.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getItemPosition(Object object) {
		return (forceRedraw ? POSITION_NONE: super.getItemPosition(object));
	}


	/**
	 * Changes the mode without a rebuild, so existing pages keep their content until they are
	 * rebuilt.
	 */
	public void setModeSilent(int mode) {
		this.currentMode = mode;
	}
	
	/**
	 * True when the active network is connected or connecting, and false when there is no active
	 * network.
	 */
	public static boolean isOnline(Context context){
        ConnectivityManager cm =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
        	return true;
        return false;
    }


	/**
	 * Returns to dogs mode with no list and forces a rebuild. inUsePicIds and the popped count
	 * stay as they are until the next addToPager.
	 */
	public void returnToStart() {
		this.currentMode = MODE_JUST_DOGS;
		this.pics = null;
		blackList = new ArrayList<Integer>();
		redrawPager(true);
	}


}
