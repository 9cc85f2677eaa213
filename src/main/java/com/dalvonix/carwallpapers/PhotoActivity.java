/*
 * Full-screen image viewer that shows one picture at a time from a paged list and moves between
 * pictures with horizontal flings. The app's status value picks the source. Statuses 1, 2 and 5
 * read WallpaperBean lists that are cached per page. Statuses 3 and 4 read string lists from
 * createCurrPageData. onCreate reads the start page and position, then onChangeBegin shows the
 * current picture and queues preloads of its two neighbours. Runnables on app.tpe download lists
 * and bitmaps and post results back through the two Handlers. currPage and position are changed on
 * the UI thread by onFling and read by the workers, which drop results that no longer match. Menu
 * buttons set the wallpaper, save, share or toggle a favourite for whatever currPage and position
 * point at.
 */
package com.dalvonix.carwallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.dalvonix.carwallpapers.data.WallpaperBean;
import com.dalvonix.carwallpapers.util.AWLog;
import com.dalvonix.carwallpapers.util.DalvonixTools;
import com.dalvonix.carwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Implements OnGestureListener so that the GestureDetector built in initView sends touches on img1
 * and img2 back to this class, where only onDown and onFling do any work.
 */
public class PhotoActivity extends Activity implements OnClickListener,OnGestureListener{
	
	/**
	 * Both dialogs are built lazily by onCreateDialog (ids 1 and 2) the first time the matching
	 * task calls showDialog. They stay null until then.
	 */
	ProgressDialog setWallpaperDialog,saveToSDCardDialog;
	GestureDetector mGestureDetector;
	/**
	 * position is the index inside the current page's list. currPage starts at 1, because the
	 * Handlers reject page 0. pageCount is the highest page number that may be loaded.
	 */
	private int position;
	private int pageCount;
	private int currPage;
	/**
	 * Filled from the display size in initData and replaced by 480x800 when either side is over
	 * 500 pixels.
	 */
	private int clientheight;
	private int clientwidth;
	private DalvonixApp app;
	
	/**
	 * The two views take turns. Whichever is VISIBLE holds the current picture, while the other
	 * plays the outgoing animation. onShowImage always draws into the visible one.
	 */
	ImageView img1,img2;
	private ProgressBar loading;
	private LinearLayout menus;
	private ImageView showmenu;
	private ImageButton favorite;
	/**
	 * Mirrors the star icon. It is set by toggleFavoriteStatus when a picture is shown and by the
	 * favourite button, and it decides whether a click deletes or saves.
	 */
	private boolean isfavorite;
	private static final int WILL_LOAD_PAGE_COUNT=1;
    /**
     * URLs that a LoadImageThread is downloading right now. A second thread with the same URL
     * returns at once instead of fetching it again. A Vector is used because several pool threads
     * touch the list.
     */
    private Vector<String> runThreads = new Vector<String>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app=(DalvonixApp)getApplication();
        //去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设定全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The no-title feature has to be requested before content is set, as is done above; the
        // platform refuses feature requests made after setContentView.
        setContentView(R.layout.photoview);
        // Order matters: initData sets currPage and position before anything reads them, and
        // initView binds the views that onShowImage and the menus use. initAnimation must finish
        // before the first fling, and onChangeBegin runs last, once everything is in place.
        initData();
        initView();
        initAdView(); 
        initAnimation();
        onChangeBegin();
    }
    
    
    /**
     * Shows the picture at currPage and position from whichever source the status selects. Any
     * other status shows nothing here but still queues neighbour preloads.
     */
    void onChangeBegin(){
        switch(app.getStatus()){
             case 1:
             case 2:
             case 5:
            	 readCacheForServer(currPage,position);
            	 break;
             case 3:
             case 4:
            	 readCacheForLocal(currPage,position);
            	 break;
        }
        willLoadMore(currPage, position);        
    }
    
    //预读取图片
    private void willLoadMore(int currPage,int position){
    	
    	int can_next_page;
    	int can_next_position;
    	int can_pre_page;
    	int can_pre_position;
        
    	if(position==3){
    		can_next_page=currPage+1;
    		can_next_position=0;
    		can_pre_page=currPage;
    		can_pre_position=position-1;
    	}else if(position==0){
    		can_next_page=currPage;
    		can_next_position=position+1;
    		can_pre_page=currPage-1;
    		can_pre_position=3;
    	}else{
    		can_pre_page=currPage;
    		can_pre_position=position-1;
    		can_next_page=currPage;
    		can_next_position=position+1;
    	}
    	int time1;
    	int time2;
    	if(isNext){
    		time1=2000;
    		time2=3000;
    	}else{
    		time1=3000;
    		time2=2000;
    	}
    	// A fresh Message comes from obtainMessage for each send, because a Message that has been
    	// queued cannot be queued a second time.
    	Message msg=handler.obtainMessage();
        msg.what=15;
        msg.arg1=can_next_page;
        msg.arg2=can_next_position;
        handler.sendMessageDelayed(msg, time1);
        
        msg=handler.obtainMessage();
        msg.what=15;
        msg.arg1=can_pre_page;
        msg.arg2=can_pre_position;
        handler.sendMessageDelayed(msg, time2);
    }
    
    /**
     * Reads the URL for the slot from the local list and tries the cache first. On a miss it shows
     * an empty view with the placeholder background and asks imageHandler (what 2) to download
     * after 500 ms. A position beyond the list size shows nothing at all.
     */
    private void readCacheForLocal(int page,int posi){
    	
        List<String> data = app.createCurrPageData(page);
        if(posi<data.size()){            
            String url=data.get(posi);
            Bitmap bitmap=DalvonixTools.readImage(this, url, false);
            onShowImage(page, posi, bitmap==null, bitmap);
            if(bitmap == null){
                    
                    Message msg=imageHandler.obtainMessage();
                    msg.what=2;
                    msg.arg1=page;
                    msg.arg2=posi;
                    imageHandler.sendMessageDelayed(msg, 500);                    
            }
        }
    }
    
    /**
     * When the page's bean list is not cached yet, the view is cleared without a placeholder, and
     * message 16 asks for the list to be fetched after 500 ms. Once the list exists, the steps are
     * the same as in readCacheForLocal but use the bean's fullpic URL.
     */
    private void readCacheForServer(int page,int posi){
    	
        ArrayList<WallpaperBean> data = app.getCacheData(page);
        if(data==null){
            onShowImage(page,posi, false, null);
            
            Message msg=handler.obtainMessage();
            msg.what=16;
            msg.arg1=page;
            msg.arg2=posi;
            handler.sendMessageDelayed(msg, 500);
        }else{
            if(posi<data.size()){            
                
                Bitmap bitmap = DalvonixTools.readImage(this, data.get(posi).fullpic, false);
                onShowImage(page,posi, bitmap==null, bitmap);
                if(bitmap == null){
                        
                        Message msg=imageHandler.obtainMessage();
                        msg.what=2;
                        msg.arg1=page;
                        msg.arg2=posi;
                        imageHandler.sendMessageDelayed(msg, 500);                    
                }
            }
        }
    }
    
    /**
     * Adds the AdWhirl banner to the bottom centre of the root layout. The config timeout is 5
     * minutes, which is 300000 ms. The 320x52 dp box is turned into pixels with +0.5 rounding, so
     * density 1.5 gives 480x78.
     */
    public void initAdView(){
        AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
        AdWhirlTargeting.setTestMode(false);
    	AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
        final float DENSITY=getResources().getDisplayMetrics().density;
        int w=(int) (DENSITY*320+0.5f);
        int h=(int) (DENSITY*52+0.5f);
        RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(w, h);
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
        layout.addView(adWhirlLayout, adWhirlLayoutParams);
        layout.invalidate();
    }
    
    /**
     * The launching Intent must carry extras, because a null bundle would throw here. Missing keys
     * read as 0 through Bundle.getInt. Example of the cap: a 720x1280 display becomes 480x800,
     * while 320x480 is kept.
     */
    private void initData() {
        Bundle bundle=getIntent().getExtras();
        position=bundle.getInt("position");
        pageCount=bundle.getInt("pageCount");
        currPage=bundle.getInt("currPage");
      //屏幕尺寸
        WindowManager wm= (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        clientheight=d.getHeight();
        clientwidth=d.getWidth();
        
        if(clientwidth>500||clientheight>500){
        	clientwidth=480;
        	clientheight=800;
        }
    }

    /**
     * 页面属性初始化个动作绑定
     */
    private void initView() {
	img1 = (ImageView)findViewById(R.id.img1);
	img2 = (ImageView)findViewById(R.id.img2);
	loading = (ProgressBar)findViewById(R.id.process);
	
	
	showmenu=(ImageView)findViewById(R.id.showmenu);
	showmenu.setOnClickListener(this);
	menus=(LinearLayout)findViewById(R.id.menus);
	favorite=(ImageButton)findViewById(R.id.favorite);
    favorite.setOnClickListener(this);
    findViewById(R.id.wallpaper).setOnClickListener(this);
    findViewById(R.id.save).setOnClickListener(this);
    findViewById(R.id.share).setOnClickListener(this);
    
	mGestureDetector = new GestureDetector(this);  
	img1.setOnTouchListener(new OnTouchListener() {
            @Override  
            public boolean onTouch(View v, MotionEvent event) {                   
                return mGestureDetector.onTouchEvent(event);  
        }  
	});
	img2.setOnTouchListener(new OnTouchListener() {
		@Override  
        public boolean onTouch(View v, MotionEvent event) {                             
            return mGestureDetector.onTouchEvent(event);  
        }  
	});
    }

    /**
     * Draws a result only if it still belongs to the current slot. Late results for a slot the
     * user has left are recycled at once to free their pixels. discolor chooses the placeholder
     * background. The favourite star is refreshed only when a real bitmap is shown.
     */
    private void onShowImage(int page,int posi,boolean discolor,Bitmap bitmap){
    	
	if(page==currPage&&posi==position){
	    ImageView imageView;
	    if(img1.getVisibility()==View.VISIBLE){
		imageView=img1;
	    }else{
		imageView=img2;
	    }
	    if(bitmap != null){
            loading.setVisibility(View.GONE);
            imageView.setAnimation(AnimationUtils.loadAnimation(this ,android.R.anim.fade_in));
            imageView.setImageBitmap(bitmap);
                
            toggleFavoriteStatus(page,posi);
            
    	}else{
    		imageView.setImageBitmap(null);
    	}
        if(discolor){
            imageView.setBackgroundResource(R.drawable.imageback);
        }else{
            imageView.setBackgroundDrawable(null);
        }
    }else{
        if(bitmap!=null){
            bitmap.recycle();
        }
    }
    }

    /**
     * Sets the star and isfavorite from the database. For server statuses it first calls savePhoto
     * with kind 4 for the bean URL, then looks up kind 3 rows for that URL. It returns without
     * touching the star when the page list is not cached. For statuses outside both groups
     * locadata stays null, so the star is turned off.
     */
    private void toggleFavoriteStatus(int page, int posi) {
        List<String> locadata = null;
        switch(app.getStatus()){
             case 1:
             case 2:
             case 5:
                 ArrayList<WallpaperBean> websitedata = app.getCacheData(page);
        	    if(websitedata!=null){
             	    boolean savePhoto = app.getDb().savePhoto(websitedata.get(posi).fullpic,4);
             	    
                	locadata = app.getDb().showPhoto(3, websitedata.get(posi).fullpic);
        	    }else{
        	        return;
        	    }
        	    break;
             case 3:
             case 4:
                locadata = app.getDb().showPhoto(3, app.createCurrPageData(page).get(posi));
                 break;
        
        }
        if(locadata!=null && locadata.size() > 0){
            favorite.setImageResource(android.R.drawable.btn_star_big_on);
            isfavorite = true;
        }else{
            favorite.setImageResource(android.R.drawable.btn_star_big_off);
            isfavorite = false;
        }
    }
    
    /**
     * Created as a field, so it is bound to the main thread's Looper and its handlers can touch
     * views. what 5 delivers a downloaded bitmap. what 2 queues a download only for a page inside
     * 1..pageCount that is at most one page from currPage.
     */
    Handler imageHandler=new Handler(){
    	 @Override
    	 public void handleMessage(Message msg){
    	    	 switch(msg.what){
    	    	 	case 5:
    	    	 		Bitmap bitmap=(Bitmap) msg.obj;
    	    	 		onShowImage(msg.arg1, msg.arg2, false, bitmap);
    	    	 		break;
    	    	 		
    	    	 	case 2:
    	    		        	int page=msg.arg1;
    	    		        	int posi=msg.arg2;
    	    		        	if(page>0&&page<=pageCount&&Math.abs(page-currPage)<=1){
    	    		        		app.tpe.execute(new LoadImageThread(page,posi));
    	    		        	}
    	    		        	break;

    	    	 }
    	    	 super.handleMessage(msg);
    	     }
    };
    
    /**
     * Downloads one picture on the app.tpe pool. Because queued jobs can run late, it checks the
     * page distance again before any work and checks the slot again after the download. The
     * spinner is shown through message 6 only when the job is for the picture on screen.
     */
    private class LoadImageThread implements Runnable{
    	
    	private int page;
    	private int posi;
    	
    	public LoadImageThread(int page,int posi){
    		this.page=page;
    		this.posi=posi;
    	}
    	
	    public void run() {
	    	// 预读取前一页与后一页图片
	    	if(Math.abs(page-currPage)>1)
	    		return;
	    	
	    	if(page==currPage&&posi==position){
	        	handler.sendEmptyMessage(6);
	        }
	    	
	    	String url="";
	    	switch(app.getStatus()){
	             case 1:
	             case 2:
	             case 5:
	                    // Server statuses use the full-size bean URL. Local statuses rewrite their
	                    // stored URL through reDoUrl with "s240".
	                    url=app.getCacheData(page).get(posi).fullpic;
	                    break;
	             case 3:
	             case 4:
	                    url=StringUtil.reDoUrl(app.createCurrPageData(page).get(posi),"s240");
	                    break;
	    	}
	    	
	    	
	    	if(runThreads.contains(url)){
	    		return;
	    	}
	    	runThreads.add(url);
	    	// cacheImage blocks this pool thread until the download finishes. The URL is removed
	    	// from runThreads straight afterwards, so a failed download can be tried again later.
	    	Bitmap bitmap=DalvonixTools.cacheImage(PhotoActivity.this,url, false, false);
	    	runThreads.remove(url);
	    	if(bitmap==null){
	    		return;
	    	}
	    	// The user may have flung away while the download ran. A picture that is no longer
	    	// current is recycled rather than posted.
	    	if(page==currPage&&position==posi){
	    	    
	    	    Message msg=imageHandler.obtainMessage();
	    	    msg.arg1=page;
	    	    msg.arg2=posi;
	    	    msg.obj=bitmap;
	    	    msg.what=5;
	    	    msg.sendToTarget();
	    	}else{
	    	    bitmap.recycle();

	    	}
	    	
	    }
	    
	}

    
    /**
     * Main-thread handler for work that must touch views. 6 shows the spinner. 16 fetches a page
     * list. 15 preloads one neighbour. 14 shows a toast for the background tasks.
     */
    Handler handler = new Handler() {
	    	
	 @Override
	 public void handleMessage(Message msg){
	    	 switch(msg.what) {
	    	 	case 6:
			 loading.setVisibility(View.VISIBLE);
			 break;
			 
	    	 	case 16:
	    	 	        int page=msg.arg1;
	    	 	        int posi=msg.arg2;
	    	 		// Accepts only pages near the current one. With pageCount 5 and currPage 1,
	    	 		// page 0 and page 3 are rejected and page 2 is loaded.
	    	 		if(page>0&&page<=pageCount&&Math.abs(page-currPage)<=1){
	    	 		    AWLog.i("Load list:"+page);
	    	 		    app.tpe.execute(new LoadImageListThread(page,posi));
	    	 		}
	    	 		break;

                case 15:
                        int page1=msg.arg1;
                        int posi1=msg.arg2;
                        if(page1>0&&page1<=pageCount&&Math.abs(page1-currPage)<=1){
                        	AWLog.i("willl load more>>>>"+page1+">>>"+posi1);
                            // Local lists are already at hand, so only the position is checked
                            // against the list size. Server statuses first need the page's bean
                            // list: they fetch it when it is missing, and that fetch then loads
                            // the picture itself.
                            if(app.getStatus()==3||app.getStatus()==4){
                                if(posi1<app.createCurrPageData(page1).size()){
                                    app.tpe.execute(new LoadImageThread(page1,posi1));
                                }
                                break;
                            }
                            ArrayList<WallpaperBean> ret = app.getCacheData(page1);
                            if(ret==null){ 
                                app.tpe.execute(new LoadImageListThread(page1,posi1));
                            }else{
                                if(posi1<ret.size()){
                                    app.tpe.execute(new LoadImageThread(page1,posi1));
                                }
                            }                            
                        }
                        break;
	    	 	case 14:
	    	 	        PhotoActivity.this.tolMessage(PhotoActivity.this.getString(R.string.change_one));
	    	 	        break;

	        }
	    	 super.handleMessage(msg);
	     }

	};
	
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	/**
	 * Loaded once in initAnimation and reused on every fling. The listeners set on them change the
	 * menu bar.
	 */
	private Animation right_in,left_out;
	private Animation in_left,out_right;
	private Animation fade_in,fade_out;
	/**
	 * right_in and in_left are the incoming animations of a swipe. When either starts, a hidden
	 * menu bar fades in if the picture is the first one (page 1, position 0), and a visible bar
	 * fades out otherwise. fade_in hides the small menu icon at its start and shows the bar at its
	 * end. fade_out hides the bar and brings back the icon at its end. Visibility changes only at
	 * animation end, so the start checks still see the old state.
	 */
	public void initAnimation()
	{
		right_in=AnimationUtils.loadAnimation(this,R.anim.push_right_in);
		left_out=AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left=AnimationUtils.loadAnimation(this,R.anim.slide_in_left);
		out_right=AnimationUtils.loadAnimation(this,R.anim.slide_out_right);
		fade_in=AnimationUtils.loadAnimation(this,android.R.anim.fade_in);
		fade_out=AnimationUtils.loadAnimation(this,android.R.anim.fade_out);
		
		right_in.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				if(menus.getVisibility()!=View.VISIBLE&&currPage==1&&position==0){
					menus.startAnimation(fade_in);
				}else if(menus.getVisibility()==View.VISIBLE){
					menus.startAnimation(fade_out);
				}
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
			
		});
		
		in_left.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				if(menus.getVisibility()!=View.VISIBLE&&currPage==1&&position==0){
					menus.startAnimation(fade_in);
				}else if(menus.getVisibility()==View.VISIBLE){
					menus.startAnimation(fade_out);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
			
		});
		
		fade_in.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()"+menus.getVisibility());
				if(menus.getVisibility()!=View.VISIBLE){
					showmenu.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(menus.getVisibility()!=View.VISIBLE){
					menus.setVisibility(View.VISIBLE);
				}
			}
			
		});
		
		fade_out.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(menus.getVisibility()==View.VISIBLE){
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
				}
			}
			
		});
	}
	
	/**
	 * Direction of the last fling: true means forward. willLoadMore reads it to send the neighbour
	 * in the direction of travel first.
	 */
	private boolean isNext;
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {
	    
		AWLog.i("onFling...");
	    if(app.getStatus()==3||app.getStatus()==4||app.getCacheData(currPage)!=null){
    	    if(Math.abs(e1.getY() - e2.getY()) > 250)
    	        return false;
    	    
    		if(e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200){
	    			
		    	if(app.getStatus()==3||app.getStatus()==4){
		    		if(currPage == pageCount && position == ( app.createCurrPageData(currPage).size() - 1 )){
			    		tolMessage(getString(R.string.lastpage));
			    		return false;
			    	}
		    		position++;
		    		if(position>=app.createCurrPageData(currPage).size()){
		    			position=0;
		    			currPage++;
		    		}
		    	}else{
		    		if(currPage == pageCount && position == ( app.getCacheData(currPage).size() - 1 )){
			    		tolMessage(getString(R.string.lastpage));
			    		return false;
			    	}
		    		position++;
		    		if(position>=app.getCacheData(currPage).size()){
		    			position=0;
		    			currPage++;
		    		}
		    	}
		    	// Visibility is swapped before onChangeBegin so that onShowImage draws into the
		    	// view that is sliding in. The outgoing view then plays left_out while the
		    	// incoming one plays right_in.
		    	if(img1.getVisibility()==View.VISIBLE){
		    		img1.setVisibility(View.INVISIBLE);
		    		img2.setVisibility(View.VISIBLE);
		    		
		    		isNext=true;
		    		onChangeBegin();
		    		
		    		img1.startAnimation(left_out);
		    		img2.startAnimation(right_in);
		    	}else{
		    		img2.setVisibility(View.INVISIBLE);
		    		img1.setVisibility(View.VISIBLE);
		    		
		    		isNext=true;
		    		onChangeBegin();
		    		
		    		img2.startAnimation(left_out);
		    		img1.startAnimation(right_in);
		    	}
    	    	
    		} else if(e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
    			
		    	// Going back stops only at page 1, position 0. Any other slot steps back, and
		    	// below 0 it wraps to position 3 of the previous page.
		    	if(position<=0&&currPage==1){
		    		tolMessage(getString(R.string.firstpage));
			    	
		    	}else{
		    		position--;
		    		if(position<0){
		    			position=3;
		    			currPage--;
		    		}
		    		if(img1.getVisibility()==View.VISIBLE){
			    		img2.setVisibility(View.VISIBLE);
			    		img1.setVisibility(View.INVISIBLE);
			    		
			    		isNext=false;
			    		onChangeBegin();
			    		
			    		img1.startAnimation(out_right);
			    		img2.startAnimation(in_left);
		    		}else{
			    		img1.setVisibility(View.VISIBLE);
			    		img2.setVisibility(View.INVISIBLE);
			    		
			    		isNext=false;
			    		onChangeBegin();
			    		
			    		img2.startAnimation(out_right);
			    		img1.startAnimation(in_left);
		    		}
		    	}
    	    }
	    	
	    }else{
	    	tolMessage(getString(R.string.loadmore));
	    }
	    
	    return false;
	}

    /**
     * Short toast on the activity context. It must be called on the UI thread, which is why the
     * background tasks post message 14 instead.
     */
    public void tolMessage(String text) { 
    	Toast.makeText(PhotoActivity.this,text, Toast.LENGTH_SHORT).show();
    } 
    
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		
			case R.id.wallpaper:
				setWallpaper();
			    break;
			    
			case R.id.save:
			    new SaveToSdCardTask().execute(0);
			    break;
			    
			case R.id.share:
				shareBitmap();
				break;

			case R.id.favorite:
	           if(app.getStatus()==3||app.getStatus()==4){
	                if(isfavorite){
	                    if(app.getDb().deletePhoto(app.createCurrPageData(currPage).get(position), String.valueOf(3))){
	                        favorite.setImageResource(android.R.drawable.btn_star_big_off);
	                        isfavorite = false;
	                    }else{
	                        isfavorite = true;
	                        favorite.setImageResource(android.R.drawable.btn_star_big_on);
	                    }
	                }
	                else{
	                    boolean savePhoto = app.getDb().savePhoto(app.createCurrPageData(currPage).get(position),3);
	                    
	                    if(savePhoto){
	                        favorite.setImageResource(android.R.drawable.btn_star_big_on);
	                        isfavorite = true;
	                        tolMessage(getText(R.string.favorite_succ).toString());
	                    }else{
	                        favorite.setImageResource(android.R.drawable.btn_star_big_off);
	                        isfavorite = false;
	                        tolMessage(getText(R.string.favorite_fail).toString());
	                    }
	                }
			    }else{
			        
				if(app.getCacheData(currPage)==null){
					tolMessage(getString(R.string.loadmore));
					break;
				}
				if(isfavorite)
				{
					boolean deletePhoto = app.getDb().deletePhoto(app.getCacheData(currPage).get(position).fullpic,String.valueOf(3));
					if(deletePhoto)
					{
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					}else{
                        isfavorite = true; 						
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				}
				else{
					boolean savePhoto = app.getDb().savePhoto(app.getCacheData(currPage).get(position).fullpic,3);
                    
					if(savePhoto){
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
						tolMessage(getText(R.string.favorite_succ).toString());
					}else{
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
						tolMessage(getText(R.string.favorite_fail).toString());
					}
				}
			        
			    }
				break;
				
			// Shows the menu bar at once, with no fade.
			case R.id.showmenu:
				showmenu.setVisibility(View.GONE);
				menus.setVisibility(View.VISIBLE);
			
				break;
		}
	}
	
	/**
	 * Inside SetWallpaperTask, setWallpaper(bitmap) resolves to the platform Context method that
	 * takes a Bitmap, not to this no-argument method.
	 */
	private void setWallpaper(){
	    new SetWallpaperTask().execute(0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch(id) {
        case 1:
            setWallpaperDialog = new ProgressDialog(this);
            setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
            setWallpaperDialog.setIndeterminate(true);
            setWallpaperDialog.setCancelable(true);
            dialog = setWallpaperDialog;
            break;
        case 2:
            saveToSDCardDialog = new ProgressDialog(this);
            saveToSDCardDialog.setMessage(getString(R.string.savepicing));
            saveToSDCardDialog.setIndeterminate(true);
            saveToSDCardDialog.setCancelable(true);
            dialog = saveToSDCardDialog;
            break;	        
	    }
	    return dialog;
	}

	/**
	 * onPreExecute shows dialog 1 on the UI thread. doInBackground finds the URL for the current
	 * slot, downloads it and applies it. Problems in the background are reported through message
	 * 14, since a toast cannot be shown there. onPostExecute dismisses the dialog if it is showing
	 * and toasts the outcome.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean>{

        @Override
        protected void onPostExecute(Boolean result) {
            
            
            if(setWallpaperDialog != null && setWallpaperDialog.isShowing())
                setWallpaperDialog.dismiss();
            
            if(result)
                tolMessage(getString(R.string.setwallsucc));
            else                
                tolMessage(getString(R.string.setwallfaild));
        }

        @Override
        protected void onPreExecute() {
            showDialog(1);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            
            Boolean ret = false;
            String fullurl = null;
                if(app.getStatus()!=3&&app.getStatus()!=4){
                             
                             ArrayList<WallpaperBean> data = app.getCacheData(currPage);
                             if(data!=null&&data.size()>0&&position<data.size()){
                                 fullurl=data.get(position).fullpic;
                             }else{
                                 // the toast has to be shown on the UI thread
                                 handler.sendEmptyMessage(14);
                                 return ret;
                             }
                }else{
                             List<String> favoritelist = app.createCurrPageData(currPage);
                             if(favoritelist!=null&&favoritelist.size()>0&&position<favoritelist.size()){
                                 fullurl= favoritelist.get(position);
                             }else{
                                 handler.sendEmptyMessage(14);
                                 return ret;
                             }
                }
                Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, fullurl, false, false);
                if(bitmap == null){
                    handler.sendEmptyMessage(14);
                }else{
                    try {
                        // The platform call can throw IOException. Any exception is logged and
                        // leaves ret false.
                        setWallpaper(bitmap);
                        ret = true;
                    } catch (final Exception ex) {
                        AWLog.e(ex.getMessage());
                    }
                }
            
            return ret;
        }
	    
	}
	
	/**
	 * 保存图片到SDCARD
	 */
        class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
            
            @Override
            protected void onPreExecute() {
                showDialog(2);
            }
            
            @Override
            protected Integer doInBackground(Integer... params) {

            	int isSdcardRemoved = 1;
            	int isError = 0;
            	int saveSuccess = 2;
            	int saveFaild = 3;
                String state = Environment.getExternalStorageState();
                int isSuccess=isError ;
                if (!state.equals(Environment.MEDIA_MOUNTED)) {
                    isSuccess = isSdcardRemoved;
                } else {
                    String fullurl;
                    if(app.getStatus()!=3&&app.getStatus()!=4){
                             
                             ArrayList<WallpaperBean> data = app.getCacheData(currPage);
                             if(data!=null&&position<data.size()){
		                           fullurl=data.get(position).fullpic;
		 	               }else{
		 	            	   return isSuccess;
		 	               }
                    }else{
                             List<String> favoritelist = app.createCurrPageData(currPage);
                             if(favoritelist!=null&&favoritelist.size()>0&&position<favoritelist.size()){
                                   fullurl= favoritelist.get(position);
 	               }else{
 	            	   return isSuccess;
 	               }
                    }
                    // Asks for a size matching the wallpaper width: a desired minimum width of 960
                    // rewrites the URL with "s960" before downloading.
                    fullurl=StringUtil.reDoUrl(fullurl, "s"+getWallpaperDesiredMinimumWidth());
                    Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, fullurl, false, false);
                    if(bitmap == null){
                    	isSuccess = isError;
                    }else{
                        
                        // writeBitmap2SDCard returns the written path or null. The bitmap is
                        // recycled only after a successful write.
                        fullurl = DalvonixTools.writeBitmap2SDCard(bitmap);
                        if(fullurl == null){
                        	isSuccess = saveFaild;
                        }else{
                        	bitmap.recycle();
                        	isSuccess = saveSuccess;
                        }
                    }
                }
                return isSuccess;
            }
            
            @Override
            protected void onPostExecute(Integer isSuccess) {
            	final int isError = 0;
            	final int isSdcardRemoved = 1;
            	final int saveSuccess = 2;
            	final int saveFaild = 3;
            	
                // Not null here, because onPreExecute's showDialog(2) already built it.
                saveToSDCardDialog.dismiss();
                switch (isSuccess) {
				case isSdcardRemoved:
					new AlertDialog.Builder(PhotoActivity.this).
					setIcon(R.drawable.sdcard).
					setTitle(R.string.check_sdcard).
					setPositiveButton(R.string.sure, null).
					show();
					break;
				case isError:
					tolMessage(getString(R.string.change_one));
					break;
				case saveSuccess:
					tolMessage(getString(R.string.save_success)+" "+DalvonixApp.APPNAME);
					break;
				case saveFaild:
					tolMessage(getString(R.string.save_faild));
					break;
				}
            }
            
        }
	
	//分享图片
	private void shareBitmap(){
		if(StringUtil.isNotNull(app.getShare_app_title())){
			String fullurl = "";
			if(app.getStatus()!=3&&app.getStatus()!=4){
		                     ArrayList<WallpaperBean> data = app.getCacheData(currPage);
		                     if(data!=null&&position<data.size()){
		                    	 fullurl = data.get(position).fullpic;
		                     }else{
	                    	 	tolMessage(getString(R.string.change_one));
	                    	 	return ;
		                     }
			}else{
		                     List<String> favoritelist = app.createCurrPageData(currPage);
		                     if(favoritelist!=null&&favoritelist.size()>0&&position<favoritelist.size()){
		                    	 fullurl = favoritelist.get(position);
		                     }else{
	                    	 	tolMessage(getString(R.string.change_one));
	                    	 	return ;
		                     }
			}
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, fullurl, false);
			if(bitmap == null){
				tolMessage(getString(R.string.change_one));
				return;
			}
			                
			String path = DalvonixTools.writeBitmap2SDCard(bitmap);
			Uri imageUri = Uri.parse("file://" + path); 
			
			Intent shareIntent=new Intent(Intent.ACTION_SEND);   
			
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
			shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
			shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			shareIntent.setType("image/png");   
			startActivity(shareIntent);
		}		
	}
	
	/**
	 * Fetches the bean list for one page on the pool and stores it in the shared cache under the
	 * page URL. It then shows or loads the requested picture. A null or empty result stores
	 * nothing and shows nothing.
	 */
	class LoadImageListThread implements Runnable{
		private int page;
		private int posi;
		
		public LoadImageListThread(int page,int posi){
			this.page=page;
			this.posi=posi;
		}
		
		 public void run() {
		     
		                    if(Math.abs(page-currPage)<=1) {
		                        String url=app.currURL(page);
		                        ArrayList<WallpaperBean> result=DataCenter.GetImageList(url);
		                        if(result!=null&&result.size()>0){
		                            DalvonixApp.cache.put(url, result);
		                            // Checked again because the network fetch may have run long
		                            // enough for the user to fling more than one page away.
		                            if(Math.abs(page-currPage)<=1) {
		                                if(posi<result.size()){
		                                    WallpaperBean bean=result.get(posi); 
		                                    Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic, false);
		                                    // A cache miss hands off to LoadImageThread for the
		                                    // download. A hit is posted as message 5, and
		                                    // onShowImage recycles it if the slot is no longer
		                                    // current.
		                                    if(bitmap == null){
		                                        app.tpe.execute(new LoadImageThread(page,posi));
		                                    }else{
		                                        Message msg=imageHandler.obtainMessage();
		                                        msg.arg1=page;
		                                        msg.arg2=posi;
		                                        msg.obj=bitmap;
		                                        msg.what=5;
		                                        msg.sendToTarget();
		                                    }
		                                }
		                            }
		                        }
		                    }

		}
		 
	 }

}
