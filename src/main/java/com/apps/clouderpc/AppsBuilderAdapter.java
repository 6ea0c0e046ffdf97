/*
 * Renders a JSON array of item objects as styled cells in four ways: as rows of a ListView or
 * GridView through getView, as a horizontally paged grid built straight into a given view by
 * setGridLayout, as a tablet table by setGridTabletLayout, and as a tablet feed mosaic by
 * setFeedGridTabletLayout. Constructors and prepareLayout read the layout options (width percent,
 * alignment, rows, row height) and pick the JSON keys for title, description and image, depending
 * on whether the items are feeds. Before each cell is styled, setItemView recomputes shared fields
 * (itemParams, imgParams, textParams, colors, gravity, scale), which the caller then applies to
 * the inflated views. Images load through NetworkImageView or the application's Volley
 * ImageLoader, and a path starting with "/" gets the server address in front. The grid and tablet
 * builders report SUCCESS or FAILED to the caller's OnJobCompleteListener.
 */
package com.apps.clouderpc;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is custom adapter of list view
 */
public class AppsBuilderAdapter extends ArrayAdapter<String> {

	private boolean imgresizable;

	/**
	 * Layout params for the R.id.item view. Each setItemView call replaces the object, so it
	 * always belongs to the cell styled last.
	 */
	private RelativeLayout.LayoutParams itemParams;
	private RelativeLayout.LayoutParams itemsContainerParams;
	private RelativeLayout itemsContainer;

	/**
	 * Set by setItemView. The fill-resize branch does not assign imageScale, so that branch keeps
	 * whatever scale the previous cell left.
	 */
	private RelativeLayout.LayoutParams imgParams;
	private ScaleType imageScale = ScaleType.CENTER_INSIDE;

	private RelativeLayout.LayoutParams textParams;
	/**
	 * Initially 0. setItemView leaves it unchanged when text_align is not left, right or center.
	 */
	private int textGravity;

	private JSONArray items;
	private Activity activity;
	private int layout;
	/**
	 * A textBgColor of 0 means no text background is applied.
	 */
	private Drawable cellBgColor;
	private int textBgColor;

	/**
	 * These are filled by prepareLayout, and setViewLayoutParams reads the valign and halign
	 * strings, so prepareLayout must have run before that method is called.
	 */
	private String sLayoutHalign;
	private String sLayoutValign;
	private String sLayoutScroll;
	/**
	 * A value of 0 means no column split. getView turns 0 into 1 the first time it runs.
	 */
	private int nColumn;
	/**
	 * A value of 0 means no fixed row count. The GridView constructor then derives a count from
	 * the screen height.
	 */
	private int nRows;
	/**
	 * Holds a percentage of the screen width as read from the options. setGridLayout overwrites it
	 * with the resulting pixel width.
	 */
	private int layoutWidth;

	private JSONObject cellOptions;
	private JSONObject layoutOption;

	private int rowHeight;
	/**
	 * Pixel margins converted from the dip values of "cell_margin", in the order [top, right,
	 * bottom, left]. When "cell_margin" is absent they keep earlier values, which start at zero.
	 */
	private int cellMarginTop;
	private int cellMarginBottom;
	private int cellMarginLeft;
	private int cellMarginRight;

	private DisplayMetrics displayMetrics;

	private String titleJSstyle;
	private String titleJSkey;
	private String descJSstyle;
	private String descJSkey;
	private String imageJSkey;
	private boolean imageDefaultEnabled;
	private int imgdefaultsize;
	/**
	 * A value of 0 leaves the TextView's current color untouched, so fully transparent black can
	 * never be chosen.
	 */
	private int titleColor;
	private int descColor;
	private boolean forceBlackFont;
	private boolean isTablet = false;
	private boolean isFeeds;
	private static final int SCROLL_HORIZONTAL_MARGIN = 20;
	private boolean showImage;
	/**
	 * When true, getView builds the image path from the item's "type" instead of reading
	 * imageJSkey.
	 */
	private boolean contactImage;
	private boolean isListView = false;
	private boolean isHome = false;
	private boolean imgSetAdjustViewBounds;
	private int galleryImgHeight;
	private int galleryImgWidth;
	private String imagesizekey;

	/**
	 * Cached child views stored as the row's tag. In getView, title and description are set to
	 * null when no font style is configured, and every later use of that row then skips them.
	 */
	static class ViewHolder {
		private NetworkImageView image;
		private TextView title;
		private TextView description;
	}

	/**
	 * This constructor does not call prepareLayout, so the layout fields stay at their defaults
	 * and the items must come from setItems.
	 */
	public AppsBuilderAdapter(Activity context, int layoutId) {
		super(context, layoutId);
		activity = context;
		isTablet = Utilities.isTablet(activity);
	}
	
	public AppsBuilderAdapter(Activity context, int layoutId,
			JSONArray itemArray, JSONObject layoutoption, boolean isItemFeeds,
			GridView gridView, String sLayout) {

		// isFeeds must be assigned before prepareLayout, because prepareLayout uses it to choose
		// the title, description and image keys. nColumn comes from prepareLayout, so
		// setNumColumns has to follow it.
		super(context, layoutId);
		activity = context;
		layout = layoutId;
		items = itemArray;
		layoutOption = layoutoption;
		isFeeds = isItemFeeds;
		prepareLayout(sLayout);
		gridView.setNumColumns(nColumn);
		gridView.setVerticalScrollBarEnabled(false);

		displayMetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		// The width option is a percentage, so a 1080 px screen with width 90 gives a grid 972 px
		// wide.
		int rowWidth = displayMetrics.widthPixels * layoutWidth / 100;
		int gridHeight;
		// When the rows option is missing or 0, the count becomes however many rows fit in the
		// screen height, and the grid wraps its content.
		if (nRows < 1) {
			nRows = displayMetrics.heightPixels / rowHeight;
			gridHeight = LayoutParams.WRAP_CONTENT;
		} else {

			// Only the top and bottom margins are read here. A missing index or a non-Integer
			// entry, such as 5.0 read as a Double, throws inside the try and resets both to zero.
			JSONArray cellMargin = layoutOption.optJSONArray("cell_margin");
			if (cellMargin != null) {
				try {
					cellMarginTop = Utilities.getPixelsFromDips(activity,
							(Integer) cellMargin.get(0));
					cellMarginBottom = Utilities.getPixelsFromDips(activity,
							(Integer) cellMargin.get(2));
				} catch (Exception e) {
					cellMarginTop = 0;
					cellMarginBottom = 0;
				}
			}
			// For example, 3 rows of 160 px with a 10 px top margin give 3 * 170 = 510 px. The
			// bottom margin is not counted here.
			gridHeight = nRows * (rowHeight + cellMarginTop);
		}
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
				rowWidth, gridHeight);
		// Adds the vertical and horizontal alignment rules that prepareLayout read from the
		// options.
		setViewLayoutParams(lParams);
		gridView.setLayoutParams(lParams);
	}

	  public AppsBuilderAdapter(Activity context, int layoutId,
              JSONArray itemArray, JSONObject layoutoption, boolean isItemFeeds,
              boolean isListView, boolean isHome) {

          // This is the list/gallery constructor. isFeeds and isListView are set before
          // prepareLayout(null) because both affect the chosen keys and the row height. With a
          // null layout string, nColumn starts at 0.
          super(context, layoutId);
          activity = context;
          layout = layoutId;
          items = itemArray;
          layoutOption = layoutoption;
          isFeeds = isItemFeeds;
          this.isListView = isListView;
          this.isTablet = Utilities.isTablet(activity);
          this.isHome = isHome;
          
          displayMetrics = new DisplayMetrics();
		  activity.getWindowManager().getDefaultDisplay()
		          .getMetrics(displayMetrics);
		  prepareLayout(null);
		  if (layout == R.layout.galleryitem) {
              // A tablet in landscape gets gallery images 248 dp wide and 196 dp high, and in
              // portrait the two sizes are swapped. A phone gets squares a quarter of the screen
              // width, for example 270 px on a 1080 px screen.
              if (Utilities.isTablet(activity)) {
                  if (Utilities.getScreenOrientation(activity) ==
                          Configuration.ORIENTATION_LANDSCAPE) {
                      galleryImgHeight = Utilities.getPixelsFromDips(activity, 196);
                      galleryImgWidth = Utilities.getPixelsFromDips(activity, 248);
                  } else {
                      galleryImgHeight = Utilities.getPixelsFromDips(activity, 248);
                      galleryImgWidth = Utilities.getPixelsFromDips(activity, 196);
                  }
              } else {
            	  int imgSize = displayMetrics.widthPixels / 4;
                  galleryImgHeight = imgSize;
                  galleryImgWidth = imgSize;
              }
          } else if (layoutOption != null) {
              // As in the GridView constructor, any failure while reading the top and bottom
              // margins resets both to zero.
              JSONArray listmargin = layoutOption
                      .optJSONArray("cell_margin");
              if (listmargin != null) {
                  try {
                      cellMarginTop = Utilities.getPixelsFromDips(activity,
                              (Integer) listmargin.get(0));
                      cellMarginBottom = Utilities.getPixelsFromDips(
                              activity, (Integer) listmargin.get(2));
                  } catch (Exception e) {
                      cellMarginTop = 0;
                      cellMarginBottom = 0;
                  }
              }
          }
	  }

	  
	public AppsBuilderAdapter(Activity context, int layout, boolean isListView) {
		// This constructor does not call prepareLayout. The keys must be supplied through the
		// setJS*Keys methods, and layoutOption stays null until setItemView replaces it with an
		// empty object.
		super(context, layout);
		activity = context;
		this.layout = layout;
		this.isListView = isListView;
		this.showImage = true;
		this.isTablet = Utilities.isTablet(activity);

		rowHeight = Utilities.getPixelsFromDips(activity, 80);
	
		displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
	}

	/**
	 * Only replaces the array. getCount reads it directly, so a list already on screen needs
	 * notifyDataSetChanged to redraw.
	 */
	public void setItems(JSONArray i) {
		this.items = i;
	}

	/**
	 * These are the default cell options. On phones, getView and setGridLayout overwrite them with
	 * an item's own "cell" object, and that object then also applies to later items that have
	 * none.
	 */
	public void setCellView(JSONObject cellViewChild) {
		cellOptions = cellViewChild;
	}
	
	/**
	 * A "hideimg" value of true hides images. prepareLayout sets showImage back to true, and
	 * setGridLayout calls prepareLayout, so this option only lasts until the next prepareLayout
	 * call.
	 */
	public void setOptions(JSONObject options) {
		if (options != null) {
			this.showImage = !options.optBoolean("hideimg", false);
		}
	}

	/**
	 * A null style makes getView drop the title view. prepareLayout overwrites both values with
	 * resource keys.
	 */
	public void setJSTitleKeys(String style, String key) {
		titleJSstyle = style;
		titleJSkey = key;
	}
	
	public void setJSDescriptionKeys(String style, String key) {
		descJSstyle = style;
		descJSkey = key;
	}
	
	public void setBlackFont(boolean flag) {
		forceBlackFont = flag;
	}
	
	/**
	 * When enableDefaultImage is true, setBitmapImage shows R.drawable.icon while an image loads
	 * and in place of an empty URL. When it is false, an empty URL hides the image instead.
	 */
	public void setJSImageKey(String key, boolean resizable, int defaultsize,
			boolean enableDefaultImage) {
		imgresizable = resizable;
		imgdefaultsize = defaultsize;
		imageJSkey = key;
		imageDefaultEnabled = enableDefaultImage;
	}

	public void setLayout(int layoutcode) {
		this.layout = layoutcode;
	}

	/**
	 * The count comes from the JSON array, not from ArrayAdapter's own storage, and is 0 while no
	 * array is set.
	 */
	@Override
	public int getCount() {
		int l = 0;
		if (items != null)
			l = items.length();
		
		return l;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// reuse views
		ViewHolder holder;
		// Only new rows are inflated and configured. Recycled rows reuse the holder saved in their
		// tag, so any per-view setup done here stays with the view.
		if (rowView == null) {
			holder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(layout, parent, false);
			// A gallery row only needs its image, sized to the dimensions computed in the
			// constructor.
			if (layout == R.layout.galleryitem) {
                holder.image = (NetworkImageView) rowView.findViewById(R.id.image);
                ViewGroup.LayoutParams imgParam = holder.image.getLayoutParams();
                imgParam.height = galleryImgHeight;
                imgParam.width = galleryImgWidth;
                holder.image.setLayoutParams(imgParam);
            } else {
			holder.image = (NetworkImageView) rowView
					.findViewById(R.id.image);
			holder.title = (TextView) rowView.findViewById(R.id.title);
			holder.description = (TextView) rowView.findViewById(R.id.description);
			
			// The font is applied once, when the row is inflated. Without a style the view is
			// dropped from the holder, and its text is then never set.
			if (holder.title != null && titleJSstyle != null) {
				Utilities.setFont(activity, holder.title, titleJSstyle,
						false, forceBlackFont);
			} else {
				holder.title = null;
			}
			if (holder.description != null && descJSstyle != null) {
				Utilities.setFont(activity, holder.description, descJSstyle,
						false, forceBlackFont);
			} else {
				holder.description = null;
				
			}
            }

			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		try {
	
			JSONObject elem = items.optJSONObject(position);
			// A gallery item only loads its image from imageJSkey. All other styling is skipped.
			if (layout == R.layout.galleryitem) {
                String url = elem.optString(imageJSkey, "");
                setBitmapImage(url, holder.image);
            } else {
			
				// On phones, an item's own "cell" replaces the shared cellOptions, and the
				// replacement stays in place for following items that carry no "cell".
				if (!isTablet && items.optJSONObject(position).optJSONObject("cell") != null) {
					cellOptions = items.optJSONObject(position).optJSONObject("cell");
				}
				JSONObject layoutoption = elem.optJSONObject("layoutoption");
                JSONObject pageoption = elem.optJSONObject("pageoption");
                // A row that is itself clickable and focusable takes the touch, so the list's item
                // click is not delivered for items whose pageoption has "disabled". The other rows
                // are reset to non-clickable because recycled views may carry the earlier state.
                if (pageoption != null && pageoption.has("disabled")) {
                    rowView.setClickable(true);
                    rowView.setFocusable(true);
                } else {
                    rowView.setClickable(false);
                    rowView.setFocusable(false);
                }
				int cellHeight = isListView ? LayoutParams.WRAP_CONTENT
						: rowHeight;
				int cellWidth;
				
				// With 0 columns the field is set to 1 for good. Otherwise the screen width is
				// split evenly: 1080 px over 3 columns gives 360 px cells.
				if (nColumn > 0) {
					cellWidth = displayMetrics.widthPixels / nColumn;
				} else {
					nColumn = 1;
					cellWidth = displayMetrics.widthPixels;
				}

				// The position is laid out row by row. With 3 columns, position 7 is column 7 % 3
				// = 1 and row 7 / 3 = 2, and setItemView uses these for the alternating color
				// scheme.
				setItemView(cellOptions, position % nColumn, position / nColumn,
						cellWidth, cellHeight);
				
				// List rows use a fixed 10 dp padding instead of margins. Other cells put their
				// margins on the itemParams object that setItemView has just created.
				if (isListView) {
					rowView.findViewById(R.id.item).setPadding(Utilities.getPixelsFromDips(activity,10),
							Utilities.getPixelsFromDips(activity,10),
							Utilities.getPixelsFromDips(activity,10), Utilities.getPixelsFromDips(activity,10));
				}
				else
					itemParams.setMargins(cellMarginLeft, cellMarginTop,
							cellMarginRight, cellMarginBottom);
				
				if (rowView.findViewById(R.id.item) != null) {
					rowView.findViewById(R.id.item).setLayoutParams(itemParams);
					// The explicit transparent background clears a color that a recycled view may
					// still carry from an earlier item. The JellyBean check picks setBackground
					// where it exists and the older setBackgroundDrawable otherwise.
					if (cellBgColor != null) {
						if (Utilities.hasJellyBean()) {
							rowView.findViewById(R.id.item).setBackground(
									cellBgColor);
						} else {
							rowView.findViewById(R.id.item)
                                    .setBackgroundDrawable(cellBgColor);
                        }
                    } else {
                        rowView.findViewById(R.id.item).setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                if (rowView.findViewById(R.id.item_container) != null) {
                }
                // The image gets the params and scale from the latest setItemView call. With
                // showImage false the image is hidden instead.
                if (holder.image != null && showImage) {
                    if (imgParams != null && holder.image != null) {
                        holder.image.setLayoutParams(imgParams);
                        holder.image.setScaleType(imageScale);
                    }
                    String imageUrl;
                    // When contactImage is set, the image path is built from the item's "type",
                    // and a missing "type" throws the JSONException caught at the end of this
                    // method.
                    if (contactImage) {
                        imageUrl = "/images/default/category/" +
                                elem.getString("type") + ".png";
                    } else {
                        imageUrl = elem.optString(imageJSkey, "");
                    }
                    setBitmapImage(imageUrl, holder.image);
                } else if (holder.image != null) {
                    holder.image.setVisibility(View.GONE);
                }
                LinearLayout textItem = (LinearLayout) rowView
                        .findViewById(R.id.text);
                if (textItem != null) {
                    if (isListView) {
                        textItem.setPadding(Utilities.getPixelsFromDips(activity, 8), 0,
                                Utilities.getPixelsFromDips(activity, 8), 0);
                    }
                    // textBgColor 0 means no color was configured. A recycled view then keeps
                    // whatever background it had before.
                    if (textParams != null) {
                        textItem.setLayoutParams(textParams);
                    }
                    if (textBgColor != 0) {
                        textItem.setBackgroundColor(textBgColor);
                    }
                }
                String s;
                if (holder.title != null) {
                    holder.title.setGravity(textGravity);
                    // A missing title key hides the title like an empty one.
                    s = elem.optString(titleJSkey);
                    // A "hideTitle" entry in the item's layoutoption hides the title whatever its
                    // value.
                    if (s.length() == 0 || (layoutoption != null && layoutoption.has("hideTitle"))) {
                        holder.title.setVisibility(View.GONE);
                    } else {
                        holder.title.setVisibility(View.VISIBLE);
                        holder.title.setText(s);
                    }
                    // The color applies only when it is non-zero. Otherwise a recycled view keeps
                    // its previous text color.
                    if (titleColor != 0) {
                        holder.title.setTextColor(titleColor);

                    }
                }
                if (holder.description != null) {
                	holder.description.setGravity(textGravity);
                	s = elem.optString(descJSkey);
                	// TextUtils.isEmpty treats null as empty as well, and "hideDescription" hides
                	// the description the same way "hideTitle" hides the title.
                	if (TextUtils.isEmpty(s) || (layoutoption != null && layoutoption.has("hideDescription"))) {
                		holder.description.setVisibility(View.GONE);
                	} else {
                		holder.description.setVisibility(View.VISIBLE);
                		holder.description.setText(s);
                	}
                    if (descColor != 0) {
                    	holder.description.setTextColor(descColor);
                    }
                }
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return rowView;
	}

	/**
	 * The caller must pass a NetworkImageView, because the view is cast to one. The default icon
	 * is registered before the URL is set so that it shows while the image loads.
	 */
	private void setBitmapImage(String sUrl, ImageView imageView) {
		
		if (imageDefaultEnabled) {
			((NetworkImageView)imageView).setDefaultImageResId(R.drawable.icon);
		}
		if (TextUtils.isEmpty(sUrl)) {
			if (!imageDefaultEnabled) {
				imageView.setVisibility(View.GONE);
			} else {
				// Clearing the URL drops a recycled view's earlier image for the default icon.
				((NetworkImageView)imageView).setImageUrl(null,
						AppsBuilderApplication.getImageLoader(activity));
			}
		} else {
			// A relative path such as "/img/a.png" becomes the server address followed by
			// "/img/a.png" before loading.
			imageView.setVisibility(View.VISIBLE);
			if (sUrl.startsWith("/")) {
				AppsBuilderApplication app = (AppsBuilderApplication) activity
						.getApplication();
				sUrl = app.getServer() + sUrl;
			}
				((NetworkImageView)imageView).setImageUrl(sUrl,
						AppsBuilderApplication.getImageLoader(activity));
		}
	}

	/**
	 * Walks at most num items starting at index, stopping at the end of the array. For example,
	 * index 10 and num 5 visit items 10 to 14. Each item with an image key has its URL set on a
	 * new, detached NetworkImageView.
	 */
	public void prefetch(int index, int num) {
			int k = 0;
			for (int i = index; i < items.length() && k < num; i++, k++) {
				try {
					if (items.getJSONObject(i).has(imageJSkey)) {
						NetworkImageView img = new NetworkImageView(activity);
						JSONObject elem = items.optJSONObject(i);
						setBitmapImage(elem.optString(imageJSkey, ""), img);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	}

	/**
	 * nColumn and nRow are this cell's column and row index, used only for the alternating colors,
	 * and they hide the fields of the same names. A null layoutOption is replaced with an empty
	 * object, and the replacement stays in the field.
	 */
	private void setItemView(JSONObject cell, int nColumn, int nRow,
			int wCell, int hCell) {
		JSONObject colorscheme;
		if (cell == null)
			cell = new JSONObject();
		if (layoutOption == null)
			layoutOption = new JSONObject();

		// For lists the default is "center", which matches none of the checks below, so no
		// vertical rule is added.
		String cellValign = cell.optString("cell_valign", isListView ? "center":"top");

		// All four margins are read in the order [top, right, bottom, left], and any failure sets
		// all four to zero.
		JSONArray cellMargin = layoutOption.optJSONArray("cell_margin");
		if (cellMargin != null) {
			try {
				cellMarginTop = Utilities.getPixelsFromDips(activity,
						(Integer) cellMargin.get(0));
				cellMarginRight = Utilities.getPixelsFromDips(activity,
						(Integer) cellMargin.get(1));
				cellMarginBottom = Utilities.getPixelsFromDips(activity,
						(Integer) cellMargin.get(2));
				cellMarginLeft = Utilities.getPixelsFromDips(activity,
						(Integer) cellMargin.get(3));
			} catch (Exception e) {
				cellMarginTop = 0;
				cellMarginRight = 0;
				cellMarginBottom = 0;
				cellMarginLeft = 0;
			}
		}

		itemParams = new RelativeLayout.LayoutParams(wCell, hCell);
		if (cellValign.equalsIgnoreCase("bottom"))
			itemParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		else if (cellValign.equalsIgnoreCase("top"))
			itemParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		else if (cellValign.equalsIgnoreCase("middle"))
			itemParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		// Tablets take their cell color from Utilities. On phones, list rows skip bg_bgcolor and
		// go straight to the color scheme.
		if (Utilities.isTablet(activity)) {
			cellBgColor = Utilities.getTabletCellBgColor(activity, isHome, cell);
		}else {
		String sCellBgColor = null;
		double sCellBgAlpha = 0.0;
		if (!isListView) {
		 sCellBgColor = cell.optString("bg_bgcolor", null);
		 sCellBgAlpha = cell.optDouble("bg_bgalpha", 1);
		}
		
		// A missing color or "#" counts as unset and falls back to the column colors, then to the
		// row colors. An odd index reads the "even" keys, so column 0 uses col_odd_bgcolor and
		// column 1 uses col_even_bgcolor.
		if (sCellBgColor == null || sCellBgColor.equalsIgnoreCase("#")) {
			colorscheme = layoutOption.optJSONObject("colorscheme");
			if (colorscheme != null) {
				if (nColumn % 2 != 0) {
					sCellBgColor = colorscheme.optString("col_even_bgcolor",
							null);
					sCellBgAlpha = colorscheme.optDouble("col_even_bgalpha", 1);
				} else {
					sCellBgColor = colorscheme.optString("col_odd_bgcolor",
							null);
					sCellBgAlpha = colorscheme.optDouble("col_odd_bgalpha", 1);
				}
				if (sCellBgColor == null || sCellBgColor.equalsIgnoreCase("#")) {
					if (nRow % 2 != 0) {
						sCellBgColor = colorscheme.optString(
								"row_even_bgcolor", null);
						sCellBgAlpha = colorscheme.optDouble("row_even_bgalpha",
								1);
					} else {
						sCellBgColor = colorscheme.optString(
								"row_odd_bgcolor", null);
						sCellBgAlpha = colorscheme.optDouble("row_odd_bgalpha", 1);
					}
				}
			}
		}
		cellBgColor = new ColorDrawable(Utilities.getFlatColor(sCellBgColor, sCellBgAlpha));
		}
		// List rows always center their text vertically, default to left alignment, never overlay,
		// and put text to the right. Top or bottom becomes right because list text sits beside the
		// image. Feed grids put centered text under the image. Other cells read each value from
		// the cell.
		boolean overlay = true;
		String textValign;
		String textAlign;
		String textPosition;
		if (isListView) {
			if (isFeeds) {
				textValign = "middle";
			}
			else {
				textValign = "middle";
			}
				
			textAlign = cell.optString("text_align", "left");
			overlay = false;
			textPosition = cell.optString("text_position", "right");
			if (textPosition.equalsIgnoreCase("top") || textPosition.equalsIgnoreCase("bottom")) {
				textPosition = "right";
			}
		} else if (isFeeds) {
			textValign = "bottom";
			textAlign = "center";
			textPosition = "bottom";
		} else {
			textValign = cell.optString("text_valign", "middle");
			textAlign = cell.optString("text_align", "center");
			overlay = cell.optBoolean("overlay", false);
			textPosition = cell.optString("text_position", "bottom");
		}
		if (Utilities.isTablet(activity)) {
			titleColor = Utilities.getTabletTitleColor(activity, isHome, cell);
		}else {
			// For R.layout.feedgriditem the text background defaults to black at 0.6 alpha. For
			// other layouts "#" means unset.
			String sTextBgColor = cell.optString("text_bgcolor", (layout == R.layout.feedgriditem ? "#000000" : "#"));
                   double sTextBgAlpha = cell.optDouble("text_bgalpha", (layout == R.layout.feedgriditem ? 0.6f : 1));

                   textBgColor = Utilities.getFlatColor(sTextBgColor, sTextBgAlpha);
            // Both colors are read only when the cell has "title_color". Otherwise a feed grid
            // item gets white, and any other layout keeps the colors left by the previous call.
            if (cell.has("title_color")) {
                String sTitleColor = cell.optString("title_color", (layout == R.layout.feedgriditem ? "#FFFFFF" : "#000000"));
                double sTitleAlpha = cell.optDouble("title_alpha", 1);
                titleColor = Utilities.getFlatColor(sTitleColor, sTitleAlpha);

                String sDescColor = cell.optString("desc_color", (layout == R.layout.feedgriditem ? "#FFFFFF" : "#000000"));
                double sDescAlpha = cell.optDouble("desc_alpha", 1);
                descColor = Utilities.getFlatColor(sDescColor, sDescAlpha);
            } else if (layout == R.layout.feedgriditem) {
                titleColor = Color.WHITE;
                descColor = Color.WHITE;
            }
        }
				
		textParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		if (textAlign.equalsIgnoreCase("left"))
			textGravity = Gravity.LEFT;
		else if (textAlign.equalsIgnoreCase("right"))
			textGravity = Gravity.RIGHT;
		else if (textAlign.equalsIgnoreCase("center"))
			textGravity = Gravity.CENTER_HORIZONTAL;
		
		
		// Without overlay, the text is placed relative to R.id.image: below or above it, or beside
		// it with a vertical rule. With overlay, it only gets a vertical rule within the parent,
		// so it sits over the image.
		if (!overlay) {
			
			if (textPosition.equalsIgnoreCase("bottom") || textPosition.equalsIgnoreCase("top")) {
				
				if (textPosition.equalsIgnoreCase("bottom"))
					textParams.addRule(RelativeLayout.BELOW, R.id.image);
				else if (textPosition.equalsIgnoreCase("top"))
					textParams.addRule(RelativeLayout.ABOVE, R.id.image);
			}

			if (textPosition.equalsIgnoreCase("right") || textPosition.equalsIgnoreCase("left")) {
				if (textPosition.equalsIgnoreCase("right"))
					textParams.addRule(RelativeLayout.RIGHT_OF, R.id.image);
				else if (textPosition.equalsIgnoreCase("left"))
					textParams.addRule(RelativeLayout.LEFT_OF, R.id.image);
				
				if (textValign.equalsIgnoreCase("top"))
					textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				else if (textValign.equalsIgnoreCase("middle"))
					textParams.addRule(RelativeLayout.CENTER_VERTICAL);
				else if (textValign.equalsIgnoreCase("bottom"))
					textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
		}
		else { 
			if (textValign.equalsIgnoreCase("top")) {
				textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else if (textValign.equalsIgnoreCase("middle")) {
				textParams.addRule(RelativeLayout.CENTER_VERTICAL);
			} else if (textValign.equalsIgnoreCase("bottom")) {
				textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
		}
			 
		String imgStyle;
		String imgValign; 
		String imgHalign;
		// List images default to top-left, and a "center" request becomes left. Feed grid items
		// always fill from the top center.
		if (isListView) {
			imgStyle = cell.optString("img_style", "default");
			imgValign = cell.optString("img_valign", "top");
			imgHalign = cell.optString("img_halign", "left");
            if (imgHalign.equalsIgnoreCase("center")) {
                imgHalign = "left";
            }
		}
		else if (layout == R.layout.feedgriditem) {
			imgStyle = "fill";
			imgValign = "top";
			imgHalign = "center";
		} else {
			imgStyle = cell.optString("img_style", "fill");
			imgValign = cell.optString("img_valign", "middle");
			imgHalign = cell.optString("img_halign", "center");
		}
					
		// When the image would share the text's side, it moves to the other side. The check reads
		// the cell's own "overlay" flag rather than the computed overlay value.
		if (!cell.optBoolean("overlay", false) && imgHalign.equalsIgnoreCase(textPosition)) {
			if (imgHalign.equalsIgnoreCase("left")) {
                imgHalign = "right";
            } else if (imgHalign.equalsIgnoreCase("right")) {
                imgHalign = "left";
            }
		}
				
		// An overlay "fill" image covers the whole cell and is cropped to fill it. "fill-resize"
		// wraps its content.
		if (overlay && imgStyle.equalsIgnoreCase("fill")) {
			imgParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			imageScale = ImageView.ScaleType.CENTER_CROP;
		} else if(overlay &&  imgStyle.equalsIgnoreCase("fill-resize")) {
			imgParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
		else {
			// Other styles use "imgsize" [width, height] in dips, defaulting to 60 by 60 when it
			// is missing or unreadable. For example, [100, 50] at density 2 gives 200 by 100 px.
			JSONArray imgSize = cell.optJSONArray("imgsize");
						int imgX, imgY;
						if (imgSize != null) {
							try {
								imgX = Utilities.getPixelsFromDips(activity, (Integer) imgSize.get(0));
								imgY = Utilities.getPixelsFromDips(activity, (Integer) imgSize.get(1));
							} catch (Exception e) {
								imgX = Utilities.getPixelsFromDips(activity, 60);
								imgY = Utilities.getPixelsFromDips(activity, 60);
							}
						} else {
							imgX = Utilities.getPixelsFromDips(activity, 60);
							imgY = Utilities.getPixelsFromDips(activity, 60);
						}
						
						
						if (isFeeds && isListView)
							imageScale = ImageView.ScaleType.CENTER_CROP;
						else
							imageScale = ScaleType.FIT_CENTER;
						
						imgParams = new RelativeLayout.LayoutParams(imgX, imgY);
					}
				
				// Tablet images are centered unless the cell is a list row. The alignment rules
				// below apply only to phones.
				if (isTablet) {
					if (!isListView)
						imgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				} else {
					if (overlay) {
						if (imgValign.equalsIgnoreCase("bottom"))
							imgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						else if (imgValign.equalsIgnoreCase("top"))
							imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						else if (imgValign.equalsIgnoreCase("middle"))
							imgParams.addRule(RelativeLayout.CENTER_VERTICAL);
						if (imgHalign.equalsIgnoreCase("left"))
							imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						else if (imgHalign.equalsIgnoreCase("right"))
							imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						else if (imgHalign.equalsIgnoreCase("center"))
							imgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
						
					} else {
						// Text above puts the image at the bottom, and text below puts it at the
						// top. The horizontal rule then comes from imgHalign.
						if (textPosition.equalsIgnoreCase("top") || textPosition.equalsIgnoreCase("bottom")) {
							if (textPosition.equalsIgnoreCase("top"))
								imgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	
							else if (textPosition.equalsIgnoreCase("bottom"))
								imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	
							if (imgHalign.equalsIgnoreCase("left"))
								imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							else if (imgHalign.equalsIgnoreCase("right"))
								imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							else if (imgHalign.equalsIgnoreCase("center"))
								imgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
						}
						// Text beside the image puts the image on the opposite side, placed
						// vertically by imgValign.
						if (textPosition.equalsIgnoreCase("left") || textPosition.equalsIgnoreCase("right")) {
		
							if (imgValign.equalsIgnoreCase("bottom"))
								imgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							else if (imgValign.equalsIgnoreCase("top"))
								imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							else if (imgValign.equalsIgnoreCase("middle"))
								imgParams.addRule(RelativeLayout.CENTER_VERTICAL);
		
							if (textPosition.equalsIgnoreCase("left"))
								imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							else if (textPosition.equalsIgnoreCase("right"))
								imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						}
					}
     			}

				
				itemsContainerParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				// Any cell_valign other than "bottom" or "top", including "middle" and "center",
				// centers the container.
				if (cellValign.equalsIgnoreCase("bottom"))
					itemsContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				else if (cellValign.equalsIgnoreCase("top"))
					itemsContainerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				else
					itemsContainerParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			}


	// ////////////////////// Grid Layout //////////////

	public void setGridLayout(Activity activity, View view, String gridLayout,
			Object listener,
			AppsBuilderApplication.OnJobCompleteListener onJobCompleteListener) {

		// Builds every item into R.id.lowpanelH as columns of nRows cells, filled column by
		// column, then reports to the listener. It needs an ActionBarActivity, a non-null
		// gridLayout so that nColumn is at least 1, and a rows option above zero, since both
		// counts are used as divisors. A null activity returns without calling back.
		if (activity == null)
			return;

		displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);

		// prepareLayout takes the column count from the string's last digit and also resets
		// showImage and the JSON keys.
		prepareLayout(gridLayout);
		// Rows shrink when they would not fit under the action bar. With a 1920 px screen, a 112
		// px bar, 6 rows and 320 px rows, 1808 <= 1920, so each row becomes 1808 / 6 = 301 px.
		if (displayMetrics.heightPixels
				- ((ActionBarActivity) activity).getSupportActionBar()
						.getHeight() <= rowHeight * nRows)
			rowHeight = (displayMetrics.heightPixels - ((ActionBarActivity) activity)
					.getSupportActionBar().getHeight()) / nRows;

		// This turns the width percentage into pixels. For example, 90% of 1080 px is 972 px, and
		// 3 columns give 324 px per item.
		layoutWidth = displayMetrics.widthPixels * layoutWidth / 100;
		int itemWidth = layoutWidth / nColumn;

		LinearLayout columnsLayout = new LinearLayout(activity);

		FrameLayout scrollLayout = (ViewPagerCompatHorizontalScrollView) view
				.findViewById(R.id.lowpanelH);
		scrollLayout.removeAllViews();

		LinearLayout pageIndicator = (LinearLayout) view
				.findViewById(R.id.page_indicator);
		pageIndicator.removeAllViews();
		RelativeLayout.LayoutParams pageIndicatorParams = new RelativeLayout.LayoutParams(
				layoutWidth, LayoutParams.WRAP_CONTENT);
		setViewLayoutParams(pageIndicatorParams);
		pageIndicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.TRUE);
		pageIndicatorParams.bottomMargin = 10;
		// The page count passed next rounds up: 14 items on pages of 3 columns by 2 rows gives 14
		// / 6 = 2 with remainder 2, so 3 pages.
		pageIndicator.setLayoutParams(pageIndicatorParams);
		
			((ViewPagerCompatHorizontalScrollView)scrollLayout).setPageIndicator(pageIndicator, (items.length() % (nColumn*nRows)) == 0 ? items.length() / (nColumn*nRows) : items.length() / (nColumn*nRows) + 1);	

		
		
		columnsLayout.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams columnsLayoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		columnsLayout.setLayoutParams(columnsLayoutParams);
		scrollLayout.addView(columnsLayout);

		// Each row counts both vertical margins. For example, (301 + 10 + 10) * 2 rows = 642 px.
		int height = (rowHeight + cellMarginBottom + cellMarginTop) * nRows;
		
		RelativeLayout.LayoutParams scrollLayoutParams = new RelativeLayout.LayoutParams(
				layoutWidth, height);
		setViewLayoutParams(scrollLayoutParams);
		
		scrollLayout.setLayoutParams(scrollLayoutParams);

		
		// Creates items / nRows + 1 columns. With 14 items and 2 rows that is 8 columns, of which
		// only columns 0 to 6 receive items.
		for (int x = 0; x < items.length() / nRows + 1; x++) {
			LinearLayout column = new LinearLayout(activity);
			column.setOrientation(LinearLayout.VERTICAL);
			LayoutParams columnsParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			column.setLayoutParams(columnsParams);
			columnsLayout.addView(column);
		}

		try {
			for (int i = 0; i < items.length(); i++) {
				// Items fill column by column: with 2 rows, item 5 goes to column 2, row 1.
				int column = i / nRows;
				int row = i % nRows;
				JSONObject elem = items.getJSONObject(i);
				// As in getView, an item's "cell" replaces the shared options and then also
				// applies to later items that have none.
				if (elem.optJSONObject("cell") != null)
					cellOptions = items.getJSONObject(i).optJSONObject("cell");

				setItemView(cellOptions, column, row, itemWidth, rowHeight);

				LayoutInflater inflater = activity.getLayoutInflater();
				// Passing the column as the inflate parent gives the view proper layout params
				// without attaching it, and addView attaches it afterwards.
				View v = inflater.inflate(layout,
						(ViewGroup) columnsLayout.getChildAt(column), false);
				((ViewGroup) columnsLayout.getChildAt(column)).addView(v);


				ViewHolder holder = new ViewHolder();
				holder.image = (NetworkImageView) v
						.findViewById(R.id.image);
				holder.title = (TextView) v.findViewById(R.id.title);
				holder.description = (TextView) v.findViewById(R.id.description);
				
				// Unlike getView, a title or description without a style is kept and still gets
				// its text.
				if (holder.title != null && titleJSstyle != null) {
					Utilities.setFont(activity, holder.title, titleJSstyle,
							false, forceBlackFont);
				}
				if (holder.description != null && descJSstyle != null) {
					Utilities.setFont(activity, holder.description, descJSstyle,
							false, forceBlackFont);
				}

				try {
					JSONObject layoutoption = elem
							.optJSONObject("layoutoption");

                    JSONObject pageoption = elem.optJSONObject("pageoption");
                    if (pageoption != null && pageoption.has("disabled")) {
                        v.setClickable(true);
                        v.setFocusable(true);
                    } else {
                        v.setClickable(false);
                        v.setFocusable(false);
                    }
					// Shrinks the item by its right margin, for example 324 - 10 = 314 px. The
					// margins are then set on the same params object already assigned to the item
					// view.
					itemParams.width = itemParams.width - cellMarginRight;

					v.findViewById(R.id.item).setLayoutParams(itemParams);
					itemParams.setMargins(cellMarginLeft, cellMarginTop,
							cellMarginRight, cellMarginBottom);

					if (cellBgColor != null) {
						try {
							if (Utilities.hasJellyBean()) {
								v.findViewById(R.id.item).setBackground(
										cellBgColor);
							} else {
								v.findViewById(R.id.item)
										.setBackgroundDrawable(cellBgColor);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else
						 v.findViewById(R.id.item).setBackgroundColor(Color.TRANSPARENT);

					// Bounds adjustment is turned off so that the image keeps exactly the params
					// from setItemView.
					if (holder.image != null && showImage){

						if (imgParams != null && holder.image != null) {
							
							holder.image.setAdjustViewBounds(false);
							holder.image.setLayoutParams(imgParams);
						}
						String url = elem.optString(imageJSkey, "");
						setBitmapImage(url, holder.image);
					} else if (holder.image != null) {
						holder.image.setVisibility(View.GONE);
					}

					
					LinearLayout textItem = (LinearLayout) v
							.findViewById(R.id.text);
					if (textItem != null) {
						// This padding is in raw pixels, not dips.
						textItem.setPadding(5, 0, 5, 0);

						if (textParams != null) {
							textItem.setLayoutParams(textParams);
						}
						if (textBgColor != 0) {
							textItem.setBackgroundColor(textBgColor);
						}
					}

					String s;
					if (holder.title != null) {

						holder.title.setGravity(textGravity);
						s = elem.optString(titleJSkey);
						if (s.length() == 0 || (layoutoption != null && layoutoption.has("hideTitle"))) {
							holder.title.setVisibility(View.GONE);
							
						}
						else {
							holder.title.setVisibility(View.VISIBLE);
							holder.title.setText(s);
							// Unlike getView, the color is applied only when the title is shown.
							if (titleColor != 0) {
								holder.title.setTextColor(titleColor);
							}
						}
					}
					if (holder.description != null) {
						holder.description.setGravity(textGravity);
						// getString throws when the description key is missing. The inner catch
						// then skips the rest of this item's text, but the listeners below are
						// still attached.
						s = elem.getString(descJSkey);
						if (s.length() == 0 || (layoutoption != null && layoutoption.has("hideDescription"))) {
							holder.description.setVisibility(View.GONE);
						} else {
							holder.description.setVisibility(View.VISIBLE);
							holder.description.setText(s);
							if (descColor != 0) {
								holder.description.setTextColor(descColor);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The listener must implement both OnTouchListener and OnClickListener. The tag
				// carries the item's index so the listener can find the item.
				v.setOnTouchListener((OnTouchListener) listener);
				v.setClickable(true);
				v.setOnClickListener((OnClickListener) listener);
				v.setTag(i);

			}
		} catch (Exception e) {
			e.printStackTrace();
			// Building stopped partway.
			onJobCompleteListener.callback(AppsBuilderApplication.ABResult.FAILED);
			return;
		}

		onJobCompleteListener.callback(AppsBuilderApplication.ABResult.SUCCESS);
	}
	
	/**
	 * Any vertical value other than "bottom" or "top" centers vertically. A horizontal value other
	 * than left, right or center adds no horizontal rule.
	 */
	private void setViewLayoutParams(RelativeLayout.LayoutParams params) {
		if (sLayoutValign.equalsIgnoreCase("bottom"))
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		else if (sLayoutValign.equalsIgnoreCase("top"))
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		else
			params.addRule(RelativeLayout.CENTER_VERTICAL);

		if (sLayoutHalign.equalsIgnoreCase("left"))
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		else if (sLayoutHalign.equalsIgnoreCase("right"))
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		else if (sLayoutHalign.equalsIgnoreCase("center"))
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	}

	/**
	 * The column count comes from the last character of the layout string: "1", "3", "4" and "5"
	 * map to themselves, and any other ending, "2" included, gives 2. A null string gives 0.
	 */
	private void prepareLayout(String sLayout) {
		int ncolumns = 0;
		
		if (sLayout != null) {
			if (sLayout.endsWith("1")) {
				ncolumns = 1;
			}
			else if (sLayout.endsWith("3")) {
				ncolumns = 3;
			} else if (sLayout.endsWith("4")) {
				ncolumns = 4;
			} else if (sLayout.endsWith("5")) {
				ncolumns = 5;
			} else
				ncolumns = 2;
		}
		nColumn = ncolumns;
		
		// Without options, the layout uses full width, left and middle alignment, vertical
		// scrolling and no fixed row count.
		if (layoutOption != null) {

		layoutWidth = layoutOption.optInt(
				activity.getString(R.string.CATEGORIES_LAYOUTOPTION_WIDTH_KEY),
				100);
		sLayoutHalign = layoutOption
				.optString(
						activity.getString(R.string.CATEGORIES_LAYOUTOPTION_H_ALIGN_KEY),
						activity.getString(R.string.CATEGORIES_LAYOUTOPTION_H_ALIGN_DEFAULT));
		nRows = layoutOption
				.optInt(activity
						.getString(R.string.CATEGORIES_LAYOUTOPTION_ROWS_NUMBER_KEY),
						0);
		sLayoutValign = layoutOption.optString(activity
				.getString(R.string.CATEGORIES_LAYOUTOPTION_V_ALIGN_KEY),
				activity.getString(R.string.CATEGORIES_LAYOUTOPTION_V_ALIGN_DEFAULT));
		sLayoutScroll = layoutOption.optString(activity
				.getString(R.string.CATEGORIES_LAYOUTOPTION_SCROLL_KEY),
				activity.getString(R.string.CATEGORIES_LAYOUTOPTION_SCROLL_DEFAULT));
		} else {
			layoutWidth = 100;
			sLayoutHalign = activity
					.getString(R.string.CATEGORIES_LAYOUTOPTION_H_ALIGN_LEFT);
			nRows = 0;
			sLayoutValign = activity
					.getString(R.string.CATEGORIES_LAYOUTOPTION_V_ALIGN_MIDDLE);
			sLayoutScroll = activity
					.getString(R.string.CATEGORIES_LAYOUTOPTION_SCROLL_VERTICAL);

		}

		// Row height is 133 dp on tablets and 80 dp for lists. Other layouts take the rows-height
		// option, which also defaults to 80 dp.
		if (Utilities.isTablet(activity)) {
			rowHeight = Utilities.getPixelsFromDips(activity, 133);
		} else if (isListView){
			rowHeight = Utilities.getPixelsFromDips(activity, 80);
		} else {
			rowHeight = Utilities.getPixelsFromDips(activity, layoutOption == null ? 80 : layoutOption
				.optInt(activity
					.getString(R.string.CATEGORIES_LAYOUTOPTION_ROWS_HEIGHT_KEY),
					80));
		}
		
		// These keys overwrite any set through setJSTitleKeys, setJSDescriptionKeys or
		// setJSImageKey.
		if(isFeeds) {
			titleJSkey = activity.getString(R.string.FEED_TITLE_KEY);
			titleJSstyle = activity.getString(R.string.FEED_TITLE_STYLE);
			descJSkey = activity.getString(R.string.FEED_DESC_KEY);
			descJSstyle = activity.getString(R.string.FEED_DESC_STYLE);
			imageJSkey = activity.getString(R.string.FEED_IMG_KEY);
			imagesizekey = activity.getString(R.string.FEED_IMG_SIZE_KEY);
		} else {
			titleJSkey = activity.getString(R.string.CATEGORIES_TITLE_KEY);
			titleJSstyle = activity.getString(R.string.CATEGORIES_TITLE_STYLE);
			descJSkey = activity.getString(R.string.CATEGORIES_DESC_KEY);
			descJSstyle = activity.getString(R.string.CATEGORIES_DESC_STYLE);
			imageJSkey = activity.getString(R.string.CATEGORIES_IMG_KEY);
		}
		
		
			// This clears a "hideimg" set earlier through setOptions.
			showImage = true;

	}
	
	// /////////// T A B L E T   T E M P L A T E S //////
	public void setTabletLayout(Activity context, View view, String tabletLayout,
			Object listener,
			AppsBuilderApplication.OnJobCompleteListener onJobCompleteListener, boolean isFeeds, boolean isHome) {
		// Feeds get the mosaic layout, and everything else gets the table layout.
		if (isFeeds)
			setFeedGridTabletLayout(context, view, tabletLayout, listener, onJobCompleteListener);
		else
			setGridTabletLayout(context, view, tabletLayout, listener, onJobCompleteListener, isHome);
	}
	
	/**
	 * Builds rows of nColumn fixed-size slots in a TableLayout. Every slot is inflated invisible,
	 * and only slots chosen by the layout name get an item. The table then replaces the content of
	 * R.id.lowpanel. The local nColumn and nRows hide the fields, and nRows counts the rows built
	 * so far. The null check looks at the adapter's activity field, and returning there skips the
	 * callback.
	 */
	private void setGridTabletLayout(Activity context, View view, String tabletLayout,
			Object listener,
			AppsBuilderApplication.OnJobCompleteListener onJobCompleteListener, boolean isHome) {

		if (activity == null)
			return;

		displayMetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		TableLayout tl = new TableLayout(context);
		tl.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		tl.setStretchAllColumns(true);
		
		LayoutInflater inflater = context.getLayoutInflater();
		int orientation =  context.getResources().getConfiguration().orientation; 
		int nColumn = -1;
		int nRows = 0;
		int heightColum;
		int widthColumn;
		int layoutGravity = Gravity.LEFT;
		
		 if (tabletLayout.equalsIgnoreCase("creative_alt")){
			 // Two slots a row, one of them filled, alternating sides.
			 nColumn = 2;
			 // In portrait, a slot is a quarter of the screen height tall and twice that wide. In
			 // landscape it is a third of the height tall and half the screen wide.
			 if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				 heightColum = displayMetrics.heightPixels / 4;
				 widthColumn = 2 * heightColum;
			 } else {
				 heightColum = displayMetrics.heightPixels / 3;
				 widthColumn = displayMetrics.widthPixels / 2;
			 }
		 }
		 else {
			// Other layouts use square slots, 3 per row in portrait and 4 in landscape. For
			// example, a 1200 px wide screen in portrait gives 400 px slots.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				nColumn = 3;
			} else {
				nColumn = 4;
			}
			widthColumn = displayMetrics.widthPixels/nColumn;
			heightColum = widthColumn;
		 }
		 
		// "standard" keeps the default count. "creative_rect" uses one slot per row, "list_sx" and
		// "list_dx" use two slots with left or right gravity, and "creative2" starts its row count
		// at 1.
		if (tabletLayout.equalsIgnoreCase("standard")){
				
			} else if (tabletLayout.equalsIgnoreCase("creative_rect")){
				nColumn = 1;
			} else if (tabletLayout.equalsIgnoreCase("list_sx")){
				nColumn = 2;
				layoutGravity = Gravity.LEFT;
			}
			else if (tabletLayout.equalsIgnoreCase("list_dx")){
				nColumn = 2;
				layoutGravity = Gravity.RIGHT;
			}
			else if (tabletLayout.equalsIgnoreCase("creative2")){
				nRows = 1;
			} 
	
		if (items.length() <= 0) {
			onJobCompleteListener.callback(AppsBuilderApplication.ABResult.FAILED);
		} else {
			// cont is the next item to place, and it only advances when a slot is filled.
			int cont = 0;
			while (cont < items.length()) {
			
				TableRow tr = new TableRow(context);
				tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
				LinearLayout ll = new LinearLayout(activity);
				ll.setGravity(layoutGravity);
				
				for (int x = 0; x < nColumn; x++) {
					View v = inflater.inflate(layout, ll, false);
					v.setLayoutParams(new LayoutParams(widthColumn, heightColum));

					v.setVisibility(View.INVISIBLE);
					ll.addView(v);
					
					// For creative_alt, row 0 fills only slot 1. After that, even rows fill odd
					// slots and odd rows fill even slots, so with two slots the item goes right,
					// left, right, and so on.
					if ((cont < items.length()) && (!tabletLayout.equalsIgnoreCase("creative_alt") || ((nRows == 0 ? x == 1 : true) && ((nRows % 2 == 0 || x % 2 == 0) && (nRows % 2 != 0 || x % 2 != 0))))){
						// creative1 and creative2 leave slots beyond the row number empty, so
						// creative1 rows hold 1, 2, 3 and more items. creative2 starts at row 1,
						// so its first row holds 2. A skipped slot stays as an invisible
						// placeholder.
						if ((tabletLayout.equalsIgnoreCase("creative1") || tabletLayout.equalsIgnoreCase("creative2")) && x > nRows) {
							continue;
						} else if (tabletLayout.equalsIgnoreCase("creative_rect")) {
							// With a single slot, the row's gravity alternates with the item
							// index: even items go left in portrait and right in landscape.
							if (orientation == Configuration.ORIENTATION_PORTRAIT) {
								if (cont % 2 == 0) {
									ll.setGravity(Gravity.LEFT);
								}
								else {
									ll.setGravity(Gravity.RIGHT);
								}
							} else  {
								if (cont % 2 == 0) {
									ll.setGravity(Gravity.RIGHT);
								}
								else {
									ll.setGravity(Gravity.LEFT);
								}
							}
						}
						JSONObject elem = items.optJSONObject(cont);
						JSONObject cell = elem.optJSONObject("cell");
						// Tablet table cells read fixed keys, "nome" for the title and "img" for
						// the image, with colors from Utilities.
						Drawable cellBgColor = Utilities.getTabletCellBgColor(context, isHome, cell);
						int titleColor = Utilities.getTabletTitleColor(context, isHome, cell);
						View viewCell = v.findViewById(R.id.item);
						NetworkImageView imageView = (NetworkImageView) v.findViewById(R.id.image);
						TextView textView = (TextView) v.findViewById(R.id.title);
						if (Utilities.hasJellyBean()) {
							viewCell.setBackground(cellBgColor);
						} else {
							viewCell.setBackgroundDrawable(cellBgColor);
						}
						
						Utilities.setFont(activity, textView, activity.getString(R.string.CATEGORIES_TITLE_STYLE), false, forceBlackFont);
						textView.setText(elem.optString("nome", ""));
						textView.setTextColor(titleColor);
						String url = elem.optString("img", "");
						
						setBitmapImage(url, imageView);
						
						v.setOnTouchListener((OnTouchListener) listener);
						v.setClickable(true);
						v.setOnClickListener((OnClickListener) listener);
						v.setTag(cont);
						v.setVisibility(View.VISIBLE);
						cont++;
					}
				}
				tr.addView(ll);
				tl.addView(tr);
				nRows++;
			}
			// The finished table replaces whatever R.id.lowpanel held before.
			ScrollView scrollView = (ScrollView) view.findViewById(R.id.lowpanel);
			scrollView.removeAllViews();
			scrollView.setLayoutParams(
					new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			scrollView.addView(tl);
			onJobCompleteListener.callback(AppsBuilderApplication.ABResult.SUCCESS);

		}
		
	}
	
	/**
	 * Lays out feed items in a GridLayout as repeating bands of large and small tiles inside
	 * R.id.lowpanel. Each add*FeedView call places one band and returns the next item index, until
	 * the index passes the item count. An empty array reports FAILED. The null check looks at the
	 * adapter's activity field.
	 */
	public void setFeedGridTabletLayout(Activity context, View view, String tabletLayout,
			Object listener,
			AppsBuilderApplication.OnJobCompleteListener onJobCompleteListener) {

		if (activity == null)
			return;
		view.findViewById(R.id.list).setPadding(15, 15, 15, 15);
		displayMetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int orientation =  context.getResources().getConfiguration().orientation; 
		int nColumn;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			nColumn = 3;
		} else {
			nColumn = 4;
		}

		// The 30 px subtracted matches the 15 px padding on each side of R.id.list. For example,
		// (1200 - 30) / 3 = 390 px per tile.
		int heightColum = (displayMetrics.widthPixels - 30) / nColumn;
		
		ScrollView scrollView = (ScrollView) view.findViewById(R.id.lowpanel);
		scrollView.removeAllViews();
		scrollView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		GridLayout gridLayout = new GridLayout(activity);
		gridLayout.setOrientation(GridLayout.HORIZONTAL);
		gridLayout.setColumnCount(nColumn);
		gridLayout.setRowCount(2);
		scrollView.addView(gridLayout);
		
		if (items.length() <= 0) {
			onJobCompleteListener.callback(AppsBuilderApplication.ABResult.FAILED);
		} else {
			int item = 0;
			int nRows = -1;
			while (item < items.length()){
				if (nColumn == 4) {
					// Four columns means landscape.
					item = addLandscapeFeedView(context, gridLayout, ++nRows, item, heightColum, listener);
				} else {
					item = addPortraitFeedView(context, gridLayout, ++nRows, item, heightColum, listener);
				}
			}
			onJobCompleteListener.
			callback(AppsBuilderApplication.ABResult.SUCCESS);
	
		}
	}
	
	/**
	 * Portrait cycles through six bands of three tiles each. Bands 0 and 3 start with a 2x2 tile,
	 * band 1 has the 2x2 tile in the middle, and the others hold three 1x1 tiles. Indexes past the
	 * end still get invisible tiles, so each band keeps its shape.
	 */
	private int addPortraitFeedView(Activity context, GridLayout gr, int nRows, int cont, int heightColum, Object listener) {
		switch (nRows % 6) {
			case 0:
			case 3: {
				int it = 0;
				while (it < 3){
					int width, height;
					switch (it) {
						case 0: {
							width = 2;
							height = 2;
							break;
						}
						default: {
							width = 1;
							height = 1;
							break;
						}
				
					}
					tabletFill(context, gr, cont++, listener, width, height, heightColum);
					it++;
				}
				break;
			}
			case 1: {
				int it = 0;
				while (it < 3){
					int width, height;
					switch (it) {
						case 1: {
							width = 2;
							height = 2;
							break;
						}
						default: {
							width = 1;
							height = 1;
							break;
						}
				
					}
					tabletFill(context, gr, cont++, listener, width, height, heightColum);
					it++;
				}
				break;
			
			}
			case 2:
			case 4:
			case 5: {
				int it = 0;
				while (it < 3){
					int width = 1, height = 1;
					
					tabletFill(context, gr, cont++, listener, width, height, heightColum);
					it++;
				}
				break;
			}
		}
		return cont;		
	}
	
	/**
	 * Landscape cycles through five bands holding 5, 5, 4, 2 and 5 tiles, which is 21 items per
	 * cycle. The 2x2 tile comes first in band 0, third in band 1, and second in band 4. Band 2 is
	 * all 1x1 tiles and band 3 is two 2x2 tiles.
	 */
	private int addLandscapeFeedView(Activity context, GridLayout gr, int nRows, int cont, int heightColum, Object listener) {
		switch (nRows % 5) {
			case 0: {
				int it = 0;
				while (it < 5){
					int width, height;
					switch (it) {
						case 0: {
							width = 2;
							height = 2;
							break;
						}
						default: {
							width = 1;
							height = 1;
							break;
						}
				
					}
					tabletFill(context, gr, cont++, listener, width, height, heightColum);
					it++;
				}
				break;
			}
			case 1: {
				int it = 0;
				while (it < 5){
					int width, height;
					switch (it) {
						case 2: {
							width = 2;
							height = 2;
							break;
						}
						default: {
							width = 1;
							height = 1;
							break;
						}
					}
					tabletFill(context, gr, cont++, listener, width, height, heightColum);
					it++;
				}
				break;
			
			}
			case 2: {
				int it = 0;
				while (it < 4) {
					int width = 1, height = 1;
					
					tabletFill(context, gr, cont++, listener, width, height, heightColum);
					it++;
				}
				break;
			}
			case 3: {
				int it = 0;
				while (it < 2) {
					int width = 2, height = 2;
					tabletFill(context, gr, cont++, listener, width, height, heightColum);
					it++;
				}
				break;
			}
			case 4: {
				int it = 0;
				while (it < 5){
					int width, height;
					switch (it) {
						case 1: {
							width = 2;
							height = 2;
							break;
						}
						default: {
							width = 1;
							height = 1;
							break;
						}
					}
					tabletFill(context, gr, cont++, listener, width, height, heightColum);
					it++;
				}
				break;
			}
		}
		return cont;		
	}
	
	/**
	 * Wraps one tablet feed tile in a FrameLayout sized in multiples of the base tile, for example
	 * 390 * 2 = 780 px for a 2x2 tile. An index past the end gives an invisible tile that still
	 * takes its space.
	 */
	private void tabletFill(Activity context, GridLayout parent, int item, Object listener, int width, int height, int heightColum) {
		ViewGroup container = new FrameLayout(activity);
		View view = context.getLayoutInflater().inflate(R.layout.tablet_feedgriditem, container, false);
		container.addView(view);
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		params.width = heightColum * width;
		params.height = heightColum * height;
		params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, width);
		params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, height);
		parent.addView(container, params);
		
		if (item >= items.length()) {
			view.setVisibility(View.INVISIBLE);
		} else {
			JSONObject elem = items.optJSONObject(item);
			TextView textView = (TextView) view.findViewById(R.id.title);
			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			Utilities.setFont(activity, textView, activity.getString(R.string.FEED_TITLE_STYLE), false, forceBlackFont);
			textView.setText(elem.optString(activity.getString(R.string.FEED_TITLE_KEY), ""));
			String imageUrl = elem.optString(activity.getString(R.string.FEED_IMG_KEY), "");
			setBitmapImageTablet(context, imageUrl, imageView);
			view.setOnTouchListener((OnTouchListener) listener);
			view.setClickable(true);
			view.setOnClickListener((OnClickListener) listener);
			view.setTag(item);
		}
	}
	
	/**
	 * Loads the image through the application's ImageLoader, capped at 2048 by 2048. Errors leave
	 * the view unchanged. A null bitmap, which Volley also delivers at once while a request is
	 * still pending, gets the tinted feed icon as background.
	 */
	private void setBitmapImageTablet(final Activity context, String imageUrl, final ImageView imageView) {
		
		if (imageUrl.startsWith("/")) {
			AppsBuilderApplication app = (AppsBuilderApplication) context
					.getApplication();
			imageUrl = app.getServer() + imageUrl;
		}
		AppsBuilderApplication.getImageLoader(context).get(imageUrl, new ImageLoader.ImageListener() {
				
			public void onErrorResponse(VolleyError error) {
			}

			public void onResponse(ImageContainer response, boolean isImmediate) {
					if (response.getBitmap() != null) {
						final Bitmap bmp = response.getBitmap();
					
						final View container = (View) imageView.getParent();	
						// A width of 0 means the container has not been laid out yet, and
						// setImageView needs its real width.
						if (container.getWidth() == 0) {
							// wait for the first layout pass so the container has a size
							final ViewTreeObserver viewTreeObserver = container.getViewTreeObserver();
							   if (viewTreeObserver.isAlive()) {	
							       viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							            @Override
							            public void onGlobalLayout() {
									    	 // Removing the listener on its first call makes the
									    	 // image apply only once rather than on every layout
									    	 // pass.
									    	 container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
									    	 setImageView(context, container, imageView, bmp);
							            }
							        });
							    }
					    } else {
					    	setImageView(context, container, imageView, bmp);
					    }
				    
					} else {
						// MULTIPLY tints the feed icon with the tablet feed background color.
						int color = Utilities.getTabletFeedBackground(context);
						Drawable outer = context.getResources().getDrawable(R.drawable.icn_feed);
						outer.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
						if (Utilities.hasJellyBean()) {
							imageView.setBackground(outer);
						} else {
							imageView.setBackgroundDrawable(outer);
						}
					}
				}
			}, 2048, 2048);
	}

	/**
	 * Chooses by bitmap width against the container width. For a 400 px container, a 500 px bitmap
	 * is set as is, a 350 px one (over 300) stretches the view to match its parent, a 250 px one
	 * (over 200) is set as is, and a 150 px one is replaced by the tinted feed icon.
	 */
	private void setImageView(Activity context, View container, ImageView imageView, Bitmap bmp) {
		
			if (bmp.getWidth() > container.getWidth()) {
				imageView.setImageBitmap(bmp);
			} else if (bmp.getWidth() > container.getWidth() * 75 / 100){
				imageView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
				imageView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
				imageView.setImageBitmap(bmp);
			} else if (bmp.getWidth() > container.getWidth() * 50 / 100){
				imageView.setImageBitmap(bmp);
			} else {
				int color = Utilities.getTabletFeedBackground(context);
				Drawable outer = context.getResources().getDrawable(R.drawable.icn_feed);
				outer.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				if (Utilities.hasJellyBean()) {
					imageView.setBackground(outer);
				} else {
					imageView.setBackgroundDrawable(outer);
				}
			}
			// Forces a redraw, because the bitmap or background may change after the view's first
			// layout.
			imageView.invalidate();
			
	}
	
}
