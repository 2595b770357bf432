/*
 * Shows one server-provided list page at a time for the ActionItem passed in the intent, with a
 * five-cell bottom bar and a QuickAction popup of list actions. onCreate wires the listeners,
 * shows a loading row and starts loadContent on a worker thread. loadContent fetches a page into
 * listInfo and posts UI work through updateHandler, which either replaces or extends citems or
 * litems and rebuilds the bar and popup. The scroll listener, "more" rows, catalog row clicks, the
 * back cell and refresh all share CurrentPage, _ClearList, _HasBack, forceRefresh and
 * ai.ActionParam, and each sets them before starting loadContent, which reads them. CItemAdapter
 * draws content rows by CType and UIControl, while LItemAdapter draws catalog rows that drill down
 * in place.
 */
package cn.ralrotra.client664809;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.OnHierarchyChangeListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralrotra.client664809.api.Content;
import cn.ralrotra.client664809.api.Func;
import cn.ralrotra.client664809.api.Model;
import cn.ralrotra.client664809.api.URLParam;
import cn.ralrotra.client664809.api.Utility;
import cn.ralrotra.client664809.component.quickaction.QuickAction;
import cn.ralrotra.client664809.component.quickaction.QuickAction.OnActionItemClickListener;
import cn.ralrotra.client664809.component.quickaction.QuickActionItem;

import com.nd.analytics.NdAnalytics;

import java.util.ArrayList;
import java.util.HashMap;

public class CListActivity extends Activity 
{ 
    
    /**
     * Popup holding the list's own actions followed by refresh, share and home entries. It is
     * rebuilt after each successful load and shown from bar cell 4 when it holds more than one
     * item.
     */
    QuickAction quickAction;
    
    /**
     * Request description from the "ActionItem" extra. Its ActionParam is overwritten on
     * drill-down and on back, so it always describes the page loadContent will ask for next.
     */
    Model.ActionItem ai;
    
	/**
	 * Result of the latest fetch. It is assigned on the worker thread and read by the posted UI
	 * runnables, and the back cell takes BackParam from it.
	 */
	Model.ListInfo listInfo = new Model.ListInfo();
	ListView listView;
	GridView gridview;
	/**
	 * Set at the start of each fetch and cleared on failure, on exception, or at the end of a
	 * successful UI update. It blocks scroll paging and ReloadAll, and "more" rows stay inert
	 * while it is set.
	 */
	boolean loading = false;
	/**
	 * Raised by one before a next-page fetch, then overwritten with the page number the server
	 * reports, so it always matches the rows on screen after a load.
	 */
	int CurrentPage = 1;
	/**
	 * Server's page count. Scroll paging only fires while CurrentPage < TotalPage, so with the
	 * initial 1/1 nothing pages until the first response arrives.
	 */
	int TotalPage = 1;
    Context context;
	
	/**
	 * Rows behind CItemAdapter, with a trailing MoreCItem while more pages exist. Changes are made
	 * only in UI-thread code: posted runnables and click handlers.
	 */
	private ArrayList<Model.CItem> citems=new ArrayList<Model.CItem>();
	/**
	 * Rows behind LItemAdapter, with a trailing MoreLItem while more pages exist, kept the same
	 * way as citems.
	 */
	private ArrayList<Model.LItem> litems=new ArrayList<Model.LItem>();
	/**
	 * Layout family from the "UIControl" extra, default 0. Value 0 uses the small shop and forum
	 * layouts, and 5 uses the big shop layout for CType 1.
	 */
	private int UIControl;
	
	/**
	 * Decides whether bar cell 1 (back) is shown after the next load. Drilling into a catalog row
	 * sets it, and the back cell clears it when the response has no further back.
	 */
	private boolean _HasBack = false;
	/**
	 * Tells the posted update whether to drop existing rows (true) or append the new page after
	 * removing the trailing "more" row (false).
	 */
	private boolean _ClearList = false;
	TextView titleText;
	/**
	 * From the "BIGICON" extra. When set, IconWidth becomes a third of the display width, for
	 * example 720 px gives 240, and that value is passed to Content.List.
	 */
	boolean BIGICON = false;
	int IconWidth = 50;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        MyApplication.mApp.addActivity(this);
        
        try
        {
        	// Loads the shared zone list and stored login string only once per process, when
        	// URLParam.ZIDInfos is still null. Any failure is ignored so the list still opens.
        	if(URLParam.ZIDInfos == null)
    	    {
    	    	URLParam.ZIDInfos = Content.ZIDList(this, 0, Func.GetScreenWidth(this), false).ZIDInfos;
    	    	URLParam.LoginStr = getSharedPreferences("login", MODE_PRIVATE).getString("loginstr", "");
    	    }
        }
        catch (Exception e)
        {        	
        }
        
        // requestFeature has to run before setContentView, because Android refuses window features
        // once content has been set.
        getWindow().requestFeature(Window.FEATURE_PROGRESS); 
        setContentView(R.layout.catalog);
        UIControl = this.getIntent().getIntExtra("UIControl", 0);
        
        CheckAlarmReceiver.ShowCount = 0;

        listView = (ListView) findViewById(R.id.catalist);
        
        titleText = (TextView)findViewById(R.id.catatitle);

        // Drives paging by scrolling: reaching the end of a partly visible list fetches the next
        // page.
        listView.setOnScrollListener(new OnScrollListener()
		{

			// onScroll fires many times while the last row stays visible. Remembering the first
			// visible index lets one position start at most one fetch, for example 20 rows with 8
			// visible triggers once at index 12.
			private int priorFirst = -1;
			public void onScrollStateChanged(AbsListView view, int scrollState){}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
				// load the next page once the last row becomes visible
				if ((visibleItemCount < totalItemCount)
						&& (firstVisibleItem + visibleItemCount == totalItemCount))
				{
					if (firstVisibleItem != this.priorFirst)
					{
						this.priorFirst = firstVisibleItem;
						if (CurrentPage < TotalPage && !loading)
						{
							// The last visible child is the trailing "more" row whenever
							// CurrentPage < TotalPage, so its title and summary are swapped for
							// the spinner while the fetch runs.
							View moreRow = view.getChildAt(visibleItemCount - 1);
							
							// Appending, not replacing: the update will remove this "more" row and
							// add the new page after the existing rows.
							_ClearList = false;
							moreRow.findViewById(R.id.title).setVisibility(
									View.GONE);
							moreRow.findViewById(R.id.summary).setVisibility(
									View.GONE);
							moreRow.findViewById(R.id.loading).setVisibility(
									View.VISIBLE);
							// Raised before the thread starts so loadContent requests the next
							// page. loadContent then overwrites it with the page the server
							// returns.
							CurrentPage += 1;
							
							new Thread(loadContent).start();
						}
					}
				}
			}

		});

        // The same object is later handed to share and has its ActionParam rewritten, so it acts
        // as this screen's mutable request state.
        ai=(Model.ActionItem)this.getIntent().getSerializableExtra("ActionItem");
        BIGICON=this.getIntent().getExtras().getBoolean("BIGICON");
        
        if(BIGICON)
        {
        	// Larger icon request for big-icon lists, used as the width argument of every
        	// Content.List call.
        	IconWidth = this.getWindowManager().getDefaultDisplay().getWidth() / 3;
        }
        
        // innerMode hides the bottom bar layout when this list is embedded; it stays laid out, since
        // loadContent sets up the bar's cells.
        innerMode = this.getIntent().getExtras().getBoolean("innerMode");
        if(innerMode)
        {
        	this.findViewById(R.id.footerList).setVisibility(View.INVISIBLE);
        }
        
        // innerGroup and innerBasicTitle are used when this activity runs inside a parent
        // activity: titles go to the parent as "basic-title" instead of this window.
        innerGroup = this.getIntent().getExtras().getBoolean("innerGroup");
        innerBasicTitle = this.getIntent().getExtras().getString("innerBasicTitle");
        
        // Keyboard or trackball selection highlight. The newly selected row gets the press color
        // and the previous one gets back its stripe color.
        listView.setOnItemSelectedListener( new OnItemSelectedListener(){

        	int OrgColor = 0;
        	View OrgView = null;
        	
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					if(OrgView != null)
					{
						OrgView.setBackgroundColor(OrgColor);
					}					
					// Stripe rule shared with the adapters: odd positions use listcolor1 and even
					// positions use listcolor2. OrgColor holds the stripe color to restore when
					// the selection moves on.
					if (position % 2 == 1)
					{
						OrgColor = getResources()
								.getColor(R.color.listcolor1);
					}
					else
					{
						OrgColor =getResources()
								.getColor(R.color.listcolor2);
					}
					 OrgView = view;
					view.setBackgroundColor(view.getResources().getColor(R.color.listcolor_press));
				} catch (Exception e) {
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if(OrgView != null)
				{
					OrgView.setBackgroundColor(OrgColor);
				}	
			}
        	
        });

        // Bottom bar. Its cells are, by position, 0 close, 1 catalog back, 2 first list action, 3
        // forward (no action) and 4 popup or home.
        gridview = (GridView) findViewById(R.id.BottomBar);
                
        quickAction = new QuickAction(this);

        HashMap<String, Object> BackItem;
        HashMap<String, Object> HomeItem;
        HashMap<String, Object> BrowserBackItem;
        HashMap<String, Object> ForwardItem;
                        
        gridview.setNumColumns(5);
        gridview.setColumnWidth(40);

        // The order in which the maps are added is the cell position that onItemClick and
        // loadContent use through getChildAt.
        btnImageItem.clear();
		BackItem = new HashMap<String, Object>();
		btnImageItem.add(BackItem);
		BackItem.put(
				"ItemImage",
				((BitmapDrawable) CListActivity.this.
				getResources().getDrawable(
						R.drawable.button_icon_back)).getBitmap());
		BackItem.put("ItemText", "");
		
		BrowserBackItem = new HashMap<String, Object>();
		btnImageItem.add(BrowserBackItem);
		BrowserBackItem.put(
				"ItemImage",
				((BitmapDrawable) CListActivity.this.
				getResources().getDrawable(
						R.drawable.button_icon_browserback)).getBitmap());
		BrowserBackItem.put("ItemText", "");

		// Placeholder icon for cell 2. loadContent replaces it with the first list action's icon,
		// or hides the cell when there are no actions.
		HashMap<String, Object> FirstActionItem = new HashMap<String, Object>();
		btnImageItem.add(FirstActionItem);
		FirstActionItem
				.put("ItemImage", 
						((BitmapDrawable) CListActivity.this
						.getResources().getDrawable(
								R.drawable.icon32x32))
								.getBitmap());
		FirstActionItem.put("ItemText", "");
		
		ForwardItem = new HashMap<String, Object>();
		btnImageItem.add(ForwardItem);
		ForwardItem.put(
				"ItemImage",
				((BitmapDrawable) CListActivity.this.
				getResources().getDrawable(
						R.drawable.button_icon_browserforward)).getBitmap());
		ForwardItem.put("ItemText", "");

        // Cell 4 starts with the "more" icon. loadContent switches it to the home icon when the
        // popup holds exactly one item.
        HomeItem = new HashMap<String, Object>();
		btnImageItem.add(HomeItem);
		HomeItem
				.put("ItemImage",
						((BitmapDrawable) CListActivity.this
								.getResources().getDrawable(
										R.drawable.button_icon_more))
								.getBitmap());
		HomeItem.put("ItemText", "");
		// Binds each map's "ItemImage" and "ItemText" entries to the cell views with the matching
		// ids.
		SimpleAdapter saImageItems = new SimpleAdapter(this,
				btnImageItem, 
				R.layout.bottom_griditem_img, new String[] { "ItemImage",
						"ItemText" }, new int[] { R.id.ItemImage,
						R.id.ItemText });
		gridview.setAdapter(saImageItems);
			
		// Once all five cells are attached, cells 1 to 4 are hidden so only close shows until the
		// first load decides which to reveal.
		gridview.setOnHierarchyChangeListener(new OnHierarchyChangeListener()
		{
			@Override
			public void onChildViewAdded(View parent, View child)
			{
				if (gridview.getChildCount() == 5) // 这里获得 gv 里面的有几格，
				{
					gridview.getChildAt(1).setVisibility(View.GONE);
					gridview.getChildAt(2).setVisibility(View.GONE);
					gridview.getChildAt(3).setVisibility(View.GONE);
					gridview.getChildAt(4).setVisibility(View.GONE);
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child)
			{
			}
		});
		
        gridview.setOnItemClickListener(new OnItemClickListener()
        {
		  @Override
		  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		  {
			  // Cell 0 closes this screen.
			  if(position == 0)
			  {                                               
				  finish();
			  }
			  else if(position == 1)
			  {
                  // Cell 1 goes back one catalog level: it requests listInfo.BackParam from page
                  // 1, replaces the rows, and hides itself when the latest response says there is
                  // no further back.
                  _ClearList = true;
                  CurrentPage = 1;
                  ai.ActionParam = listInfo.BackParam;
                  if(!listInfo.HasBack)
				  {
					  _HasBack = false;
					  view.setVisibility(View.GONE);
				  }
                  // loading is forced false before the restart, so this fetch runs even if a
                  // previous one is still marked in progress.
                  loading = false;
      	  		  setLoadingHint();
      	  		  new Thread(loadContent).start();
			  }
            else if(position == 2)
            {
            	// Cell 2 runs the first list action, the same one whose icon loadContent put on
            	// this cell.
            	if(WActionItems.size() > 0)
				{
			        Model.ActionItem ai = WActionItems.get(0);
					ActionHandle.GetOpenIntent(CListActivity.this, ai);
				}
            } 
			else if(position == 3)
			{
				
			}
			else if(position == 4)
			{
				// Cell 4 opens the popup when it has more than one entry. Otherwise it brings main
				// to the front without the GOHOME flag.
				if(quickAction.ItemCount > 1)
				 {
					quickAction.show(view);
				 }
				 else
				 {
					 Intent intent = new Intent();
					  intent.setClass(CListActivity.this, main.class);
					  intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					  startActivity(intent);
				 }
			}
		  }         
        }); 
        
        // Popup positions below WActionItems.size() are list actions, because loadContent adds
        // those first. Later positions are matched by tag. With two actions, for example, 0 and 1
        // are actions, 2 refresh, 3 share and 4 home.
        quickAction.setOnActionItemClickListener(new OnActionItemClickListener() {			
			@Override
			public void onItemClick(int pos) {
	     		if(WActionItems.size() > pos)
				{
			        Model.ActionItem ai = WActionItems.get(pos);
					ActionHandle.GetOpenIntent(CListActivity.this, ai);
				}
				else
				{
					if(quickAction.getActionItem(pos).getTag().equals("backhome"))
					{
						  Intent intent = new Intent();
						  intent.setClass(CListActivity.this, main.class);
						  intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						  intent.putExtra("GOHOME", true);
						  startActivity(intent);
					}
					else if(quickAction.getActionItem(pos).getTag().equals("option"))
					{
						openOptionsMenu();
					}
					else if(quickAction.getActionItem(pos).getTag().equals("share"))
					{
						// Here ai is the activity's own request, not the local from the first
						// branch, so share describes the current list.
						ActionHandle.GetShareDialog
						(CListActivity.this, 
								OrgTitle,
    	        				ai);
					}
					else if(quickAction.getActionItem(pos).getTag().equals("refresh"))
					{
						ReloadAll(CListActivity.this);
					}
				}
			}
		});
      
        // Shows the single loading row, then fetches page 1 with _ClearList still false. Both row
        // lists are empty, so nothing is removed.
        setLoadingHint();
        new Thread(loadContent).start();
    }
    
    /**
     * Title of the last successful load, kept for the share entry and for the parent title in
     * onResume.
     */
    String OrgTitle = "";
    
	@Override
	protected void onPause() {
		super.onPause();
		
		// The NdAnalytics session is closed only when the AnalyticsType string resource is "1",
		// matching the start in onResume.
		if(getString(R.string.AnalyticsType).equals("1"))
		{
			NdAnalytics.onStopSession(this);
		}
	}
	
    /**
     * Replaces the list's adapter with one loading row. A later page update that finds this
     * adapter instead of a CItemAdapter or LItemAdapter falls back to building a new one.
     */
    private void setLoadingHint()
    {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("text", "正在加载...");
		rows.add(map);
		SimpleAdapter sAdap = new SimpleAdapter(this, rows,
				R.layout.listloadingitem, new String[] { "text" },
				new int[] { R.id.loadingtext });
		listView.setAdapter(sAdap);
    }
    
    /**
     * Actions of the latest list response. It is replaced on every successful load, and its
     * indexes line up with the first popup positions.
     */
    ArrayList<Model.ActionItem> WActionItems = new ArrayList<Model.ActionItem>();
    
	/**
	 * Builds a chooser of the status's actions plus an optional retry and a close entry. For
	 * example, two actions with retry allowed give four entries [a0, a1, retry, close], and with
	 * NoRetry they give three.
	 */
	public void GetActionDialog(Context context, final Model.StatusInfo status)
	{
		int count = status.ActionItems.size() + 1;
		final CharSequence[] items = new CharSequence[!status.NoRetry.booleanValue() ? count + 1 : count];
		for(int i = 0;i < status.ActionItems.size();i ++)
		{
			items[i] = status.ActionItems.get(i).ActionName;
		}
		if(!status.NoRetry)
		{
			// When retry is allowed, its entry sits at index ActionItems.size(), which is also
			// items.length - 2. The click handler tests that same index.
			items[items.length - 2] = "重试";
		}
		items[items.length - 1] = "关闭";
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示:" + status.ReturnCode);
		builder.setIcon(R.drawable.icon32x32);
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(which < status.ActionItems.size())
				{
					ActionHandle.GetOpenIntent(CListActivity.this, status.ActionItems.get(which));
				}
				else if(which == status.ActionItems.size() && !status.NoRetry)
				{
					// Retry reruns the fetch with the same page and the same _ClearList mode.
					new Thread(loadContent).start();
				}
				else if(which == items.length - 1)
				{
					// closing only dismisses the dialog
				}
			}
		});
		// Any failure while showing the dialog is ignored.
		try {
			builder.create().show();
		} catch (Exception e) {
		}
	}

	/**
	 * Backing maps for the bottom bar. The list index equals the cell position.
	 */
	ArrayList<HashMap<String,Object>> btnImageItem = new ArrayList<HashMap<String,Object>>();
    
	@Override
	protected void onResume() {
		super.onResume();
		if(getString(R.string.AnalyticsType).equals("1"))
		{
			NdAnalytics.onStartSession(this);
		}
		
		// When embedded, the parent's title is refreshed on every resume from innerBasicTitle and
		// OrgTitle. Any failure, such as having no parent, is ignored.
		if(innerGroup)
		{
			try {
				getParent().setTitle(
		    			Html.fromHtml(innerBasicTitle + "-" + OrgTitle));
			} catch (Exception e) {
			}			
		}
	}
	
	/**
	 * Full reload from page 1 with forceRefresh, which loadContent passes to Content.List and then
	 * resets. It is skipped while a fetch is marked in progress, and it always returns false.
	 */
	private boolean ReloadAll(Context context)
    {
	    if(!((CListActivity)context).loading)
	    {
	    	forceRefresh = true;
	      ((CListActivity)context).CurrentPage = 1;
	      ((CListActivity)context)._ClearList = true;
	      ((CListActivity)context).setLoadingHint();
	      new Thread(((CListActivity)context).loadContent).start();
	    }
	    return false;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// result codes sent back by activities opened from this list
		switch (requestCode)
		{
			// Results from activities started with ACTIVITY_RETURNCODE: BACK closes this list,
			// RELOAD reloads it, BACKRELOAD passes RELOAD up to the caller and closes, BACKMAIN
			// brings main to the front, BACKMAINRELOAD restarts main on top with RELOAD.
			case ActionHandle.ACTIVITY_RETURNCODE:
				switch (resultCode)
				{
					case ActionHandle.ActionResultType.BACK:
						finish();
						break;
					case ActionHandle.ActionResultType.RELOAD:
						ReloadAll(this);
						break;
					case ActionHandle.ActionResultType.BACKRELOAD:
						// RELOAD is set as this activity's result before finish, so the caller's
						// onActivityResult receives it.
						setResult(ActionHandle.ActionResultType.RELOAD);
						finish();
						break;
					case ActionHandle.ActionResultType.BACKMAIN:
					{
						Intent intent = new Intent(this, main.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
						break;
					}
					case ActionHandle.ActionResultType.BACKMAINRELOAD:
					{
						Intent intent = new Intent(this, main.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("RELOAD", true);
						startActivity(intent);
						break;
					}
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

    
    /**
     * Adapter for content rows. Typed rows (shop, forum) reuse recycled views through holder tags,
     * while generic and "more" rows are inflated fresh every time.
     */
    class CItemAdapter extends BaseAdapter
    {

		/**
		 * Starts as the shared citems list. loadContent assigns it again before notifying, so it
		 * always points at the live rows.
		 */
		private ArrayList<Model.CItem> mData = citems;

		private LayoutInflater mInflater;
		private Context context;

		CItemAdapter(Context context)
		{
			this.context = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount()
		{
			return mData.size();
		}

		public Object getItem(int position)
		{
			return mData.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// A null item returns convertView unchanged. Otherwise the branch is chosen by
			// cObject, CType, the showMap string and UIControl.
			final Model.CItem citem = mData.get(position);
			if (citem != null)
			{
				// Typed rendering needs a non-zero CType. CType 10 falls back to the generic row
				// when the showMap resource is "0", and so do items without a cObject.
				if (citem.cObject != null && citem.cObject.CType != 0 
						&& !(citem.cObject.CType == 10 && this.context.getString(R.string.showMap).equals("0")))
				{

					if(UIControl == 0)
					{
						if (citem.cObject.CType == 1)
						{
							int layoutid=R.layout.listitem_shop_s;
							
							View rowView;
							ShopViewHolder holder;
							// A recycled view is reused only if it carries this kind's holder tag.
							// Generic and "more" rows set no tag, so they are never reused as typed
							// rows.
							if (!(convertView != null && convertView.getTag() instanceof ShopViewHolder))
							{
								holder = new ShopViewHolder();
								rowView = mInflater.inflate(layoutid,
										null);
								
								holder.listicon = (ImageView) rowView
										.findViewById(R.id.listicon);
								holder.title = (TextView) rowView
										.findViewById(R.id.title);
								holder.OriginalPrice = (TextView) rowView
										.findViewById(R.id.OriginalPrice);
								holder.PromotionPrice = (TextView) rowView
										.findViewById(R.id.PromotionPrice);
								holder.DealNumber = (TextView) rowView
										.findViewById(R.id.DealNumber);
								holder.dealnumLayout = (RelativeLayout) rowView
										.findViewById(R.id.dealnumLayout);
					
								rowView.setTag(holder);
							}
							else
							{
								rowView = convertView;
								holder = (ShopViewHolder)convertView.getTag();
							}

							// The title color is reset on every bind because the view may be
							// recycled.
							holder.title.setTextColor(rowView
									.getResources().getColor(
											R.color.listtitlecolor));
							
							// A grayscale copy of the app icon is shown first, then
							// Func.setViewImage loads the picture URL sized for a 50 dp square, so
							// a recycled row briefly shows the placeholder instead of an old
							// picture.
							if (!citem.cObject.taobao.Picture.equals(""))
							{
								int iconWidth = Func.dip2px(context, 50);
								
								holder.listicon.setImageBitmap(
										Func.toGrayscale(
										Func.drawableToBitmap(
										context
										.getResources().getDrawable(
												R.drawable.icon))));
								Func.setViewImage(
									context,
									holder.listicon,
									Utility.GetImageShowURL(context, citem.cObject.taobao.Picture, iconWidth, iconWidth));	
							}

							if (!citem.cObject.taobao.Name.equals(""))
							{
								holder.title.setText(Html
										.fromHtml(citem.cObject.taobao.Name));
							}
							
							// Prices arrive as strings, and "0" means no price to show. The
							// original price is also skipped when it is empty.
							if (!citem.cObject.taobao.PromotionPrice.equals("0"))
							{
								holder.PromotionPrice.setText("￥" + citem.cObject.taobao.PromotionPrice + "元");
							}
							
							if (!citem.cObject.taobao.OriginalPrice.equals("0") && !citem.cObject.taobao.OriginalPrice.equals(""))
							{
								holder.OriginalPrice.setText("原价：" + citem.cObject.taobao.OriginalPrice + "元");
								// Strike-through marks the original price as replaced by the
								// promotion price.
								holder.OriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); 
							}
							
							// The deal count box is shown only for a non-zero count. It is reset
							// both ways because recycled rows keep the visibility of earlier
							// items.
							if (citem.cObject.taobao.DealNumber != 0)
							{
								if(holder.dealnumLayout.getVisibility() == View.GONE)
								{
									holder.dealnumLayout.setVisibility(View.VISIBLE);
								}
								holder.DealNumber.setText("" + citem.cObject.taobao.DealNumber);
							}
							else
							{
								if(holder.dealnumLayout.getVisibility() == View.VISIBLE)
								{
									holder.dealnumLayout.setVisibility(View.GONE);
								}
							}
							
							convertView = rowView;
						}
						else if (citem.cObject.CType == 3)
						{
							int layoutid=R.layout.listitem_forum;
							
							View rowView;
							ForumViewHolder holder;
							
								// Forum rows follow the same reuse rule as shop rows, keyed on
								// ForumViewHolder.
								if (!(convertView != null && convertView.getTag() instanceof ForumViewHolder))
								{
									holder = new ForumViewHolder();
									rowView = mInflater.inflate(layoutid,
											null);

									holder.listicon = (ImageView) rowView
											.findViewById(R.id.listicon);
									holder.title = (TextView) rowView
											.findViewById(R.id.title);
									holder.Creator = (TextView) rowView
											.findViewById(R.id.Creator);
									holder.CreateTime = (TextView) rowView
											.findViewById(R.id.CreateTime);
									holder.PageView = (TextView) rowView
											.findViewById(R.id.PageView);
									holder.ReplyNumber = (TextView) rowView
											.findViewById(R.id.ReplyNumber);
									rowView.setTag(holder);
								}
								else
								{
									rowView = convertView;
									holder = (ForumViewHolder)convertView.getTag();
								}

								if (!citem.cObject.forum.Picture.equals(""))
								{
									// Forum and big-shop pictures are requested at 100 dp squares,
									// double the small shop row.
									int iconWidth = Func.dip2px(context, 100);
									
										holder.listicon.setImageBitmap(
												Func.toGrayscale(
												Func.drawableToBitmap(
												context
												.getResources().getDrawable(
														R.drawable.icon))));
										Func.setViewImage(
											context,
											holder.listicon,
											Utility.GetImageShowURL(context, citem.cObject.forum.Picture, iconWidth, iconWidth));	
								}

								
								if (!citem.cObject.forum.Creator.equals(""))
								{
									holder.Creator.setText(Html
											.fromHtml(citem.cObject.forum.Creator));
									holder.Creator.setTextColor(rowView
											.getResources().getColor(
													R.color.listtitlecolor));
								}
								
								if (!citem.cObject.forum.CreateTime.equals(""))
								{
									holder.CreateTime.setText(citem.cObject.forum.CreateTime);
									holder.CreateTime.setTextColor(rowView
											.getResources().getColor(
													R.color.listsummarycolor));
								}

								if (!citem.cObject.forum.Title.equals(""))
								{
									holder.title.setText(Html
											.fromHtml(citem.cObject.forum.Title));
									holder.title.setTextColor(rowView
											.getResources().getColor(
													R.color.listsummarycolor));
								}
								
								// View and reply counts are always written, with no empty check,
								// because they are numbers rather than strings.
								holder.PageView.setText("" + citem.cObject.forum.PageView);
								holder.PageView.setTextColor(rowView
										.getResources().getColor(
												R.color.listsummarycolor));
								
								holder.ReplyNumber.setText("" + citem.cObject.forum.ReplyNumber);
								holder.ReplyNumber.setTextColor(rowView
										.getResources().getColor(
												R.color.listsummarycolor));

								convertView = rowView;
						}
					}
					else if(UIControl == 5)
					{
						if (citem.cObject.CType == 1)
						{
							int layoutid=R.layout.listitem_shop_b;
							
							View rowView;
							ShopBigViewHolder holder;
							if (!(convertView != null && convertView.getTag() instanceof ShopBigViewHolder))
							{
								holder = new ShopBigViewHolder();
								rowView = mInflater.inflate(layoutid,
										null);
								
								holder.listicon = (ImageView) rowView
										.findViewById(R.id.listicon);
								holder.title = (TextView) rowView
										.findViewById(R.id.title);
								holder.OriginalPrice = (TextView) rowView
										.findViewById(R.id.OriginalPrice);
								holder.PromotionPrice = (TextView) rowView
										.findViewById(R.id.PromotionPrice);
								holder.DealNumber = (TextView) rowView
										.findViewById(R.id.DealNumber);
								holder.Source = (ImageView) rowView
										.findViewById(R.id.Source);
								holder.tip = (ImageView) rowView
										.findViewById(R.id.tip);
								holder.Status = (TextView) rowView
										.findViewById(R.id.Status);
								holder.dealnumLayout = (RelativeLayout) rowView
										.findViewById(R.id.dealnumLayout);
											
								rowView.setTag(holder);
							}
							else
							{
								rowView = convertView;
								holder = (ShopBigViewHolder)convertView.getTag();
							}

							holder.title.setTextColor(rowView
									.getResources().getColor(
											R.color.listtitlecolor));
							
							if (!citem.cObject.taobao.Picture.equals(""))
							{
								// Same placeholder-then-load sequence as the small shop row, at
								// 100 dp.
								int iconWidth = Func.dip2px(context, 100);
								
									holder.listicon.setImageBitmap(
											Func.toGrayscale(
											Func.drawableToBitmap(
											context
											.getResources().getDrawable(
													R.drawable.icon))));
									Func.setViewImage(
										context,
										holder.listicon,
										Utility.GetImageShowURL(context, citem.cObject.taobao.Picture, iconWidth, iconWidth));	
							}

							if (!citem.cObject.taobao.Name.equals(""))
							{
								holder.title.setText(Html
										.fromHtml(citem.cObject.taobao.Name));
							}
							
							// The big layout shows the original price without the unit text,
							// struck through, and skips it when it is "0" or empty.
							if (!citem.cObject.taobao.OriginalPrice.equals("0") && !citem.cObject.taobao.OriginalPrice.equals(""))
							{
								holder.OriginalPrice.setText("￥" + citem.cObject.taobao.OriginalPrice);
								holder.OriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); 
							}
							
							if (!citem.cObject.taobao.PromotionPrice.equals("0"))
							{
								holder.PromotionPrice.setText("￥" + citem.cObject.taobao.PromotionPrice + "元");
							}
							
							if (citem.cObject.taobao.DealNumber != 0)
							{
								if(holder.dealnumLayout.getVisibility() == View.GONE)
								{
									holder.dealnumLayout.setVisibility(View.VISIBLE);
								}
								holder.DealNumber.setText("" + citem.cObject.taobao.DealNumber);
							}
							else
							{
								if(holder.dealnumLayout.getVisibility() == View.VISIBLE)
								{
									holder.dealnumLayout.setVisibility(View.GONE);
								}
							}
							
							// The tip icon is looked up as drawable "tip_<PromotionType>".
							// getIdentifier returns 0 when no such bundled resource exists, and
							// then an ImageDownTask fetches a png of that name sized to the view.
							if (citem.cObject.taobao.PromotionType != 0)
							{
								// use the bundled tip image if present, otherwise download it
								int resId = getResources().getIdentifier(
										"tip_" + citem.cObject.taobao.PromotionType,
										"drawable", 
										CListActivity.this.getPackageName());
								if(resId == 0)
								{
									new Func.ImageDownTask(holder.tip, holder.tip.getWidth(), holder.tip.getHeight()).execute(this.context, "tip_" + citem.cObject.taobao.PromotionType, "png");
								}
								else
								{
									holder.tip.setImageResource(resId);
								}
							}
							
							if (!citem.cObject.taobao.Status.equals(""))
							{
								holder.Status.setText(citem.cObject.taobao.Status);
							}
							
							// The source icon follows the same bundled-or-download rule, using the
							// Source string directly as the resource name.
							if (!citem.cObject.taobao.Source.equals(""))
							{
								int resId = getResources().getIdentifier(
										citem.cObject.taobao.Source,
										"drawable", 
										CListActivity.this.getPackageName());
								if(resId == 0)
								{
									new Func.ImageDownTask(holder.Source, holder.Source.getWidth(), holder.Source.getHeight()).execute(this.context, citem.cObject.taobao.Source, "png");
								}
								else
								{
									holder.Source.setImageResource(resId);
								}
							}
							
							convertView = rowView;
						}
					}
				}
				else
				{
					// Generic row. It is inflated fresh on every call, so every visibility below
					// starts from the layout defaults.
					int layoutid=R.layout.listitem;
					convertView = mInflater.inflate(layoutid, null);
					convertView.findViewById(R.id.loading).setVisibility(View.GONE);
					convertView.findViewById(R.id.listicon).setVisibility(View.VISIBLE);
					
					if (citem.IMG.equals(""))
					{
						((ImageView) convertView.findViewById(R.id.listicon))
								.setImageDrawable(convertView.getResources()
										.getDrawable(R.drawable.listicon));
					}
					else
					{
						ImageView listIcon = (ImageView) convertView
								.findViewById(R.id.listicon);
						listIcon.setMinimumWidth(60);
						listIcon.setMinimumHeight(60);
						Func.setViewImage(this.context, 
								listIcon,
								citem.IMG);
					}
					{
						TextView catatitle = (TextView) convertView
								.findViewById(R.id.title);
						catatitle.setVisibility(View.VISIBLE);
						catatitle.setText(Html.fromHtml(citem.Title));
						// Without a summary, the title is given two lines to fill the row and the
						// summary view is hidden.
						if (!(citem.Summary != null && !citem.Summary.equals("")))
						{
							catatitle.setMinLines(2);	                
							convertView.findViewById(R.id.summary).setVisibility(View.GONE);
						}
						
						if (!(citem.AddDate != null && !citem.AddDate.equals("")))
						{
							convertView.findViewById(R.id.adddate).setVisibility(View.GONE);
						}

						if (citem.Summary != null && !citem.Summary.equals(""))
						{
							TextView summary = (TextView) convertView
									.findViewById(R.id.summary);
							summary.setText(Html.fromHtml(citem.Summary));
							summary.setVisibility(View.VISIBLE);
						}

						if (citem.AddDate != null && !citem.AddDate.equals(""))
						{
							TextView AddDate = (TextView) convertView
									.findViewById(R.id.adddate);
							AddDate.setText(Html.fromHtml(citem.AddDate));
							AddDate.setVisibility(View.VISIBLE);
						}
						
						// count the actions that are not the default (row click) action
						int ActionCount = 0;
						for(int i = 0;i < citem.ActionItems.size();i ++)
						{
							if(citem.ActionItems.get(i).DefaultAction)
							{
								continue;
							}
							else
							{
								ActionCount ++;
							}
						}
						
						// The action button count excludes default actions, because those run on a
						// row click instead.
						Button button = (Button)convertView.findViewById(R.id.actionbtn);
						// More than one extra action opens a chooser dialog, and exactly one is
						// shown as a labelled button. Zero hides the button.
						if(ActionCount > 1)
						{
							button.setVisibility(View.VISIBLE);
							button
							.setOnClickListener(new OnClickListener() 
							{
								@Override
								public void onClick(View view)
								{
									ActionHandle
									  .GetActionDialog(CListActivity.this, 
											  citem.ActionItems);
							    }
							});	
						}
						else if(ActionCount == 1)
						{
							for(int i = 0;i < citem.ActionItems.size();i ++)
							{
								if(citem.ActionItems.get(i).DefaultAction)
								{
									continue;
								}
								else
								{
									button.setVisibility(View.VISIBLE);
									button.setText(citem.ActionItems.get(i).ActionName);
									final Model.ActionItem ai = citem.ActionItems.get(i);
									button
									.setOnClickListener(new OnClickListener() 
									{
										@Override
										public void onClick(View view)
										{
											ActionHandle  
											  .GetOpenIntent(CListActivity.this, ai);
											
											// After running the action, ActionID 402, or UIControl
											// 1 with ActionType 4, removes this item from citems
											// and rebuilds the adapter so the row disappears.
											if(ai.ActionID == 402 ||
											(ai.UIControl == 1 && ai.ActionType == 4))
											{
											     citems.remove(citem);
											     listView.setAdapter(new CItemAdapter(context));
											}
									    }
									});	
									break;
								}
							}
						}
						else
						{
							button.setVisibility(View.GONE);
						}
					}
				}

				// A "more" row replaces whatever was built above with a fresh listitem. While a
				// fetch is running it is left without text or a click handler, so it cannot start
				// a second fetch.
				if (citem instanceof MoreCItem) 
				{
					convertView = mInflater.inflate(R.layout.listitem, null);
					if(!((CListActivity)context).loading)
					{
						((ImageView) convertView.findViewById(R.id.listicon))
								.setImageResource(R.drawable.transparent);

						TextView catatitle = (TextView) convertView
								.findViewById(R.id.title);
						catatitle.setVisibility(View.VISIBLE);
						catatitle.setText(Html.fromHtml(citem.Title));
						catatitle.setMinLines(2);

						convertView.findViewById(R.id.summary).setVisibility(
								View.GONE);

						convertView.setOnClickListener(new OnClickListener()
						{
							public void onClick(View view)
							{
								// Appending: the row switches to its spinner, CurrentPage rises by
								// one and loadContent fetches that page.
								_ClearList = false;
								view.findViewById(R.id.title).setVisibility(
										View.GONE);
								view.findViewById(R.id.summary).setVisibility(
										View.GONE);
								view.findViewById(R.id.loading).setVisibility(
										View.VISIBLE);
								
								((CListActivity)(CItemAdapter.this.context)).CurrentPage ++;
								
								new Thread(((CListActivity)(CItemAdapter.this.context)).loadContent).start();
							}
						});
					}
				}
				else
				{
					// The touch listener highlights on press and restores the stripe on any other
					// action except move. It returns false so the click listener still receives
					// the tap.
					convertView.setClickable(true);                         
					convertView.setOnTouchListener(new OnTouchListener()
					{

						@Override
						public boolean onTouch(View view, MotionEvent event)
						{
							if(event.getAction()==MotionEvent.ACTION_DOWN)
							{
								view.setBackgroundColor(view.getResources().getColor(R.color.listcolor_press));
							}
							else if(event.getAction()==MotionEvent.ACTION_MOVE)
							{
								
							}
							else
							{
								if (position % 2 == 1)
								{
									view.setBackgroundColor(view
											.getResources()
											.getColor(R.color.listcolor1));
								}
								else
								{
									view.setBackgroundColor(view
											.getResources()
											.getColor(R.color.listcolor2));
								}
							}
							return false;
						}
					});
					
					// The stripe color depends only on position, so it is reapplied on every bind.
					if (position % 2 == 1)
					{
						convertView.setBackgroundColor(convertView
								.getResources()
								.getColor(R.color.listcolor1));
					}
					else
					{
						convertView.setBackgroundColor(convertView
								.getResources()
								.getColor(R.color.listcolor2));
					}
					convertView.setOnClickListener(new OnClickListener()
					{
						public void onClick(View view)
						{                                                                                   
							// a row click runs the item's default action, if it has one
							if(citem.ActionItems != null && citem.ActionItems.size() > 0)
							{
								Model.ActionItem ActionItemDefault = null;
								for(int i = 0;i < citem.ActionItems.size();i ++)
								{
									if(citem.ActionItems.get(i).DefaultAction)
									{
										ActionItemDefault = citem.ActionItems.get(i);
										break;
									}
								}
								
								if(ActionItemDefault != null)
								{
									ActionHandle.GetOpenIntent(CListActivity.this, ActionItemDefault);
								}
							}
						}
					});                         
				}
			}
			return convertView;
		}
    }
    
    /**
     * Adapter for catalog rows. All of them, "more" rows included, share the listitem layout and
     * are recycled freely, so bindView resets each part it may have changed.
     */
    class LItemAdapter extends BaseAdapter
	{

		/**
		 * Starts as the shared litems list and is reassigned by loadContent before notifying.
		 */
		private ArrayList<Model.LItem> mData = litems;

		private int mResource = R.layout.listitem;

		private LayoutInflater mInflater;
		private Context context;

		LItemAdapter(Context context)
		{
			this.context = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount()
		{
			return mData.size();
		}

		public Object getItem(int position)
		{
			return mData.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			return createViewFromResource(position, convertView, parent,
					mResource);
		}

		/**
		 * Reuses convertView when there is one, otherwise inflates with the parent for layout
		 * parameters but does not attach, then binds.
		 */
		private View createViewFromResource(int position, View convertView,
				ViewGroup parent, int resource)
		{
			View view;
			if (convertView == null)
			{
				view = mInflater.inflate(resource, parent, false);
			}
			else
			{
				view = convertView;
			}

			bindView(position, view);

			return view;

		}

		private void bindView(final int position, View view)
		{
			final Model.LItem litem = mData.get(position);
			if (litem != null)
			{
				if (position % 2 == 1)
				{
					view
							.setBackgroundColor(view.getResources().getColor(
									R.color.listcolor1));
				}
				else
				{
					view
							.setBackgroundColor(view.getResources().getColor(
									R.color.listcolor2));
				}

				// Same press-highlight touch behaviour as content rows, installed on both "more"
				// and normal rows.
				view.setOnTouchListener(new OnTouchListener()
				{
					@Override
					public boolean onTouch(View view, MotionEvent event)
					{
						if (event.getAction() == MotionEvent.ACTION_DOWN)
						{
							view
									.setBackgroundColor(view.getResources()
											.getColor(R.color.listcolor_press));
						}
						else if (event.getAction() == MotionEvent.ACTION_MOVE)
						{

						}
						else
						{
							if (position % 2 == 1)
							{
								view.setBackgroundColor(view.getResources()
										.getColor(R.color.listcolor1));
							}
							else
							{
								view.setBackgroundColor(view.getResources()
										.getColor(R.color.listcolor2));
							}
						}
						return false;
					}
				});

				if (litem instanceof MoreLItem) 
				{
					// While loading, the recycled view keeps its previous content and click
					// handler. Only when idle is it turned into the "more" row.
					if (!((CListActivity) context).loading)
					{
						TextView catatitle = (TextView) view
								.findViewById(R.id.title);
						catatitle.setVisibility(View.VISIBLE);
						catatitle.setText(Html.fromHtml(litem.CataName));
						catatitle.setMinLines(2);

						view.findViewById(R.id.summary).setVisibility(
								View.GONE);
						// The action area is hidden here and shown again for normal rows, because
						// the view may be recycled into either kind.
						view.findViewById(R.id.actionitems).setVisibility(
								View.GONE);

						view.setOnClickListener(new OnClickListener()
						{
							public void onClick(View v)
							{
								_ClearList = false;
								v.findViewById(R.id.title).setVisibility(
										View.GONE);
								v.findViewById(R.id.summary).setVisibility(
										View.GONE);
								v.findViewById(R.id.loading).setVisibility(
										View.VISIBLE);
								
								// Next page, appended to the current catalog rows.
								CurrentPage += 1;
								
								new Thread(loadContent).start();
							}
						});

					}
				}
				else
				{
					view.setClickable(true);
					view.setOnClickListener(new OnClickListener()
					{
						public void onClick(View view)
						{

							// Drill-down in place: the next fetch asks for this row's ActionParam
							// from page 1, replaces the rows and shows the back cell.
							CurrentPage = 1;
							ai.ActionParam = litem.ActionParam;
							
							_HasBack = true;
							_ClearList = true;
							
							setLoadingHint();
							new Thread(loadContent).start();
						}
					});

					view.findViewById(R.id.loading).setVisibility(View.GONE);

					if (litem.IMG.equals(""))
					{
						((ImageView) view.findViewById(R.id.listicon))
								.setImageDrawable(view.getResources().getDrawable(
										R.drawable.listicon));
					}
					else
					{
						ImageView listIcon = (ImageView) view.findViewById(R.id.listicon);
						listIcon.setMinimumWidth(60);
						listIcon.setMinimumHeight(60);
						Func.setViewImage(this.context, listIcon, litem.IMG);
					}

					TextView catatitle = (TextView) view
							.findViewById(R.id.title);
					catatitle.setVisibility(View.VISIBLE);
					catatitle.setText(Html.fromHtml(litem.CataName));
					catatitle.setMinLines(2);
					view.findViewById(R.id.summary).setVisibility(View.GONE);
					// a recycled "load more" row has its action area hidden
					view.findViewById(R.id.actionitems).setVisibility(View.VISIBLE);
					
					Button button = (Button)view.findViewById(R.id.actionbtn);
					// Unlike content rows, every action counts here, default ones included. More
					// than one gives a ">>" chooser and exactly one gives a button labelled with
					// its name.
					if(litem.ActionItems.size() > 1)
					{
						button.setVisibility(View.VISIBLE);
						button.setText(">>");
						button
						.setOnClickListener(new OnClickListener() 
						{
							@Override
							public void onClick(View view)
							{
								ActionHandle
								  .GetActionDialog(CListActivity.this, 
										  litem.ActionItems);
						    }
						});	
					}
					else if(litem.ActionItems.size() == 1)
					{
						button.setVisibility(View.VISIBLE);
						button.setText(litem.ActionItems.get(0).ActionName);
						button
						.setOnClickListener(new OnClickListener() 
						{
							@Override
							public void onClick(View view)
							{
								ActionHandle  
								  .GetOpenIntent(CListActivity.this, litem.ActionItems.get(0));
								
								// This test reads the row's own ActionType together with the
								// action's UIControl. When it matches, or ActionID is 402, the row
								// is removed and a new adapter is built.
								if(litem.ActionItems.get(0).ActionID == 402 ||
								  (litem.ActionType == 4 && litem.ActionItems.get(0).UIControl == 1))
								{
								     litems.remove(litem);
								     listView.setAdapter(new LItemAdapter(context));
								}
						    }
						});	
					}
					else
					{
						button.setVisibility(View.GONE);
					}
				}
			}
		}
	}


	/**
	 * View holders cache the looked-up child views on a row's tag. Their type tells getView
	 * whether a recycled view fits the layout it needs.
	 */
	static class ShopBigViewHolder
	{
		ImageView listicon;
		ImageView Source;
		ImageView tip;
		TextView title;
		TextView OriginalPrice;
		TextView PromotionPrice;
		TextView Status;
		TextView DealNumber;
		RelativeLayout dealnumLayout;
	}
	
	static class ShopViewHolder
	{
		ImageView listicon;
		TextView title;
		TextView OriginalPrice;
		TextView PromotionPrice;
		TextView DealNumber;
		RelativeLayout dealnumLayout;
	}
	
	static class ForumViewHolder
	{
		ImageView listicon;
		TextView title;
		TextView Creator;
		TextView CreateTime;
		TextView PageView;
		TextView ReplyNumber;
	}
	
	boolean innerGroup = false;
	String innerBasicTitle = "";
	
	boolean innerMode = false;
	
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run there
	 * and may touch views and the row lists.
	 */
	Handler updateHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Set only by ReloadAll. It is passed to the next Content.List call and cleared right after it
	 * returns.
	 */
	boolean forceRefresh = false;

	/**
	 * Worker-thread fetch. It reads CurrentPage, ai and forceRefresh, stores the result in
	 * listInfo, and leaves every view change to runnables posted on updateHandler.
	 */
	private Runnable loadContent = new Runnable()
	{
		public void run()
		{
			loading = true;
			try
			{
				listInfo = Content.List(CListActivity.this, ai,
						CurrentPage, IconWidth, forceRefresh);
				forceRefresh = false;
				// On a failed status, the status dialog appears and the list is replaced by a
				// single row showing the return code. The rows in citems and litems stay as they
				// were.
				if(!listInfo.Status.Status)
				{
					final Model.StatusInfo status = listInfo.Status;
					final String returnCode = listInfo.Status.ReturnCode;
					updateHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							GetActionDialog(CListActivity.this, status);
							ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
					    	HashMap<String, String> map = new HashMap<String, String>();
					    	map.put("text", returnCode);
					    	rows.add(map);
					    	SimpleAdapter sAdap = new SimpleAdapter(
					    			CListActivity.this, rows, R.layout.listresultitem,
					    			new String[] { "text" }, new int[] { R.id.loadingtext });
					    	listView.setAdapter(sAdap);
						}
					});
					// On failure, loading is cleared right away on the worker thread, before the
					// posted dialog runs.
					loading = false;
				}
				else
				{
					updateHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							setTitle(Html.fromHtml(listInfo.Title));
						}
					});
					
					// Paging state comes from the server. For example, asking for page 3 when the
					// server answers page 2 of 2 leaves CurrentPage at 2 and stops further paging.
					TotalPage = listInfo.CurrentPageInfo.TotalPages;
					CurrentPage = listInfo.CurrentPageInfo.CurrentPage;
	
					updateHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// _ClearList true means a fresh list (first load, drill-down, back or
							// refresh), so old rows are dropped. False means the next page is
							// appended to the rows already shown.
							if(_ClearList)
							{
								citems.clear();
								litems.clear();
							}
							else
							{                             
								// drop the trailing "load more" row before appending the next page
								if(citems.size() > 0 &&  
								  citems.get(citems.size() - 1) instanceof MoreCItem)
								{
									citems.remove(citems.size() - 1);
								}
								if(litems.size() > 0 &&  
								  litems.get(litems.size() - 1) instanceof MoreLItem)
								{
									litems.remove(litems.size() - 1);
								}
							}
							
							// Content rows take precedence: catalog rows are used only when the
							// page has no content rows. A page with neither leaves the current
							// adapter in place.
							if (listInfo.CItems.size() > 0)
							{
								for (int i = 0; i < listInfo.CItems.size(); i++)
								{
									citems.add(listInfo.CItems.get(i));
								}
								
								// A "more" row is added while pages remain, for example page 2 of
								// 5. The last page gets none.
								if(listInfo.CurrentPageInfo.TotalPages > CurrentPage)
								{
									citems.add(new MoreCItem("查看更多"));
								}
			
								// Later pages keep the current adapter and just notify it, so the
								// scroll position is kept. If the list no longer shows a CItemAdapter
								// (a failed page left its status row), a new one shows all rows.
								if(CurrentPage > 1)
								{
									try
									{
										CItemAdapter c = (CItemAdapter)listView.getAdapter();
										c.mData = citems;
		     						    c.notifyDataSetChanged();
									}
									catch(Exception e)
									{
										listView.setAdapter(new CItemAdapter(CListActivity.this));
									}
								}
								else
								{
									listView.setAdapter(new CItemAdapter(CListActivity.this));
								}
							}
							else if (listInfo.LItems.size() > 0)
							{
								for (int i = 0; i < listInfo.LItems.size(); i++) 
								{
									litems.add(listInfo.LItems.get(i));
								}
								
								if(listInfo.CurrentPageInfo.TotalPages > CurrentPage)
								{
									litems.add(new MoreLItem("查看更多"));
								}
	
								if(CurrentPage > 1)
								{
									try
									{
										LItemAdapter c = (LItemAdapter)listView.getAdapter();
										c.mData = litems;
										 c.notifyDataSetChanged();
									}
									catch(Exception e)
									{
										listView.setAdapter(new LItemAdapter(CListActivity.this));
									}
								}
								else
								{
									listView.setAdapter(new LItemAdapter(CListActivity.this));
								}
							}
							
							// Bar cell 1 follows _HasBack after every successful load.
							if(!_HasBack)
							{
								gridview.getChildAt(1).setVisibility(View.GONE);
							}
							else
							{
								gridview.getChildAt(1).setVisibility(View.VISIBLE);
							}
							
							OrgTitle = listInfo.Title;
							
							// When embedded, the title goes to the parent, and if that fails, it
							// is shown in this screen's own title view instead.
							if(innerGroup)
							{
								try {
									getParent().setTitle(
							    			Html.fromHtml(innerBasicTitle + "-" + listInfo.Title));
								   titleText.setVisibility(View.GONE);
								} catch (Exception e) {
									titleText.setText(Html.fromHtml(innerBasicTitle + "-" + listInfo.Title));
									titleText.setVisibility(View.VISIBLE);
								}										
							}
							else
							{
								setTitle(Html.fromHtml(listInfo.Title));
								titleText.setVisibility(View.GONE);
							}									
												
							// The comment layer and the comment text are both shown only when the
							// response has a non-empty Comment.
							if(listInfo.Comment.equals(""))
							{
								findViewById(R.id.catalogtitlelayer).setVisibility(View.GONE);
							}
							else
							{
								findViewById(R.id.catalogtitlelayer).setVisibility(View.VISIBLE);
							}
							
							if(listInfo.Comment.equals(""))
							{
								findViewById(R.id.catacomment).setVisibility(View.GONE);
							}
							else
							{
								findViewById(R.id.catacomment).setVisibility(View.VISIBLE);
								((TextView)findViewById(R.id.catacomment)).setText(
										Html.fromHtml(listInfo.Comment));
							}
							
							 // The popup is rebuilt from scratch: list actions first, in server
							 // order, then refresh, share and home, so positions match
							 // WActionItems in the click handler.
							 quickAction.clearActionItem();
							 
							WActionItems = listInfo.ActionItems;
			               
					       if(listInfo.ActionItems != null && listInfo.ActionItems.size() > 0)
					       {         
					    	   for(int i = 0;i < listInfo.ActionItems.size();i ++)
					    	   {
										// The icon resource is chosen from each action's type, id
										// and name. When the action carries an IMG, that remote
										// image replaces the bundled icon on cell 2.
										Drawable drawable = 
										getResources().getDrawable(
												ActionICON.GetICONRes(
										listInfo.ActionItems.get(i).ActionType,
										listInfo.ActionItems.get(i).ActionID,
										listInfo.ActionItems.get(i).ActionName));
										
							            QuickActionItem qAI = new QuickActionItem();
										qAI.setTitle(listInfo.ActionItems.get(i).ActionName);
										qAI.setIcon(drawable);
							            qAI.setIconURL(listInfo.ActionItems.get(i).IMG);
										quickAction.addActionItem(qAI);
										
										// the first action is also shown on the bottom bar
										if(i == 0)
								    	   {
											   ImageView iv = (ImageView)gridview.getChildAt(2).
											   findViewById(R.id.ItemImage);
											   
											   iv.setImageDrawable(drawable);
											   gridview.getChildAt(2).setVisibility(View.VISIBLE);
											   	if(!"".equals(listInfo.ActionItems.get(i).IMG))
											   	{
											   		Func.setViewImage(CListActivity.this, 
								    	        			iv, listInfo.ActionItems.get(i).IMG);
											   	}
								    	   }
					    	   }
					       }
					       else
					       {
					    	   gridview.getChildAt(2).setVisibility(View.GONE);
					       }
					       
					       QuickActionItem refreshItem = new QuickActionItem();
							refreshItem.setTitle("刷新");
							refreshItem.setTag("refresh");
							
							refreshItem.setIcon(getResources().getDrawable(R.drawable.button_icon_refresh));
							quickAction.addActionItem(refreshItem);
							
					       QuickActionItem shareItem = new QuickActionItem();
							shareItem.setTitle("分享");
							shareItem.setTag("share");
							
							shareItem.setIcon(getResources().getDrawable(R.drawable.button_icon_fenxiang));
							quickAction.addActionItem(shareItem);
					       
					          QuickActionItem homeItem = new QuickActionItem();
								homeItem.setTitle("返回首页");
								homeItem.setTag("backhome");
								
								homeItem.setIcon(getResources().getDrawable(R.drawable.button_icon_home));
								quickAction.addActionItem(homeItem);
					       
					       // With a single popup entry, cell 4 shows the home icon and a tap goes
					       // straight home. Otherwise it shows the "more" icon and opens the
					       // popup.
					       if(quickAction.ItemCount == 1)
							   {
								   ImageView iv = (ImageView)gridview.getChildAt(4).
								   findViewById(R.id.ItemImage);
								   
								   iv.setImageDrawable(getResources().getDrawable(R.drawable.button_icon_home));
							   }
							   else
							   {
								   ImageView iv = (ImageView)gridview.getChildAt(4).
								   findViewById(R.id.ItemImage);
								   
								   iv.setImageDrawable(getResources().getDrawable(R.drawable.button_icon_more));
							   }
					       
							gridview.getChildAt(4).setVisibility(View.VISIBLE);
							// Cleared only once the page is shown, so scrolling to the end cannot
							// start another fetch while this update still reads listInfo.
							loading = false;
						}
					});
				}
			}
			catch(Exception e)
			{
				// Any exception during the fetch clears loading and offers retry, which refetches
				// with the current state, or close, which finishes this screen.
				final Exception ex = e;
				loading = false;
				updateHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
					    try {
					    	new AlertDialog.Builder(CListActivity.this)
							.setIcon(
									R.drawable.icon32x32)
							.setTitle(
									"提示")
							.setMessage(ex.getMessage())
							.setPositiveButton("重试", 
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(
												DialogInterface dialog,
												int which)
										{
											new Thread(loadContent).start();
										}
									})
							.setNegativeButton("关闭", 
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int whichButton)
										{
											finish();
										}
									}).show();
						} catch (Exception e) {
						}
					}
				});
			}
		}
	};
	
	/**
	 * Marker row appended after a content page that has more pages. Only its Title is set, and the
	 * adapter and loadContent recognise it by type.
	 */
	static class MoreCItem extends Model.CItem
	{
		private static final long serialVersionUID = -2381610036765268920L;

		MoreCItem(String title)
		{
			super();
			
			this.Title = title;
		}
	}
	
	/**
	 * Marker row for catalog lists. Only CataName is set, and it is recognised by type in bindView
	 * and before the next page is appended.
	 */
	static class MoreLItem extends Model.LItem
	{
		private static final long serialVersionUID = -7839830289773029825L;

		MoreLItem(String title)
		{
			super();
			
			this.CataName = title;
		}
	}
}
