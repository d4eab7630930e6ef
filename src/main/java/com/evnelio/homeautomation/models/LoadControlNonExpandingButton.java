/*
 * A compound LinearLayout that inflates its own layout and shows a load's status: an
 * on/off/in-progress look, a loading spinner and a donut ring showing timer progress. Every
 * constructor runs Init, which binds the child views that the other methods use, so no method
 * works before construction finishes. setSelectedButton switches the visuals for a State and
 * records the selected state. The timer fields (end time, total length) feed showDonutProgress,
 * which turns them into ring progress. The static calculateRemainingTimer formats the time between
 * two millisecond instants as hours and minutes and needs no instance.
 */
package com.evnelio.homeautomation.models;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.util.Calendar;

import app.adapters.LoadControlAdapter.TimerDisplayMode;
import app.dashboard.charts3.TranslationManager;

import core.AppContextHolder;

import core.AnimRes;
import res.ColorRes;
import core.DimenRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

public class LoadControlNonExpandingButton extends LinearLayout implements OnClickListener {
	
	/**
	 * The three visual states of the button; each carries an upper-case string that toString
	 * returns and equalType matches.
	 */
	public static enum State {
		
		ON("ON"), OFF("OFF"), IN_PROGRESS("IN_PROGRESS");
		
		 private final String type;
		 
		 private State(String type) {
		        this.type = type;
		    }
		 
		 /**
		  * Matches regardless of case, so "on" matches ON; a null argument gives false rather than
		  * throwing.
		  */
		 public boolean equalType(String otherType) {
		        return (otherType != null) && type.equalsIgnoreCase(otherType);
		    }
		 
		    @Override
		    public String toString() {
		        return this.type;
		 }
		 
	}
	
	public static interface onDonutProgressListener {
		public void onVisibilityChange(int visibility);
	}
	
	/**
	 * the time when this timer ends, in milliseconds
	 */
	private Long whenTimerEnds;
	/**
	 * the time when this timer starts, in milliseconds
	 */
	private Long whenTimerStart;
    private LinearLayout headContainer;
    private ImageView headImage;
    private ImageView loadingSpinnerImage;
    private TextView headText;
    private LinearLayout expandingLinearLayout;
    private DonutProgress donutProgress;
    private onDonutProgressListener donutProgressListener;
    /**
     * the total timer of this load
     */
    private long totalTimer;
    /**
     * headImageDimensions is read once in Init and applied again as the head image's width and
     * height on every setSelectedButton call.
     */
    private int headImageDimensions, mPosition;
    private View layout;
    private State mSelectedState = State.OFF;
    /**
     * Hours and minutes left are values stored from outside; calculateRemainingTimer neither reads
     * nor writes them.
     */
    private int hoursLeft;
    private int minutesLeft;

	/**
	 * Returns empty text when either time is null. Otherwise endTime minus currentTime is split
	 * into whole hours and minutes, and leftover seconds round the minutes up. Example: 5,430,500
	 * ms is 1 hour and 30 minutes plus 30.5 s, so minutes becomes 31. A difference of zero or less
	 * leaves both at 0. With the hours-and-minutes setting the result reads like "1h 31m".
	 * Otherwise a translated template chosen by mode receives the two numbers, and an unmatched
	 * mode gives empty text.
	 */
	public static String calculateRemainingTimer(Long endTime, Long currentTime, TimerDisplayMode mode) {
		long hoursLeft = 0;
		long minutesLeft = 0;
		if (endTime != null && currentTime != null) {
			endTime = endTime - currentTime;
			if (endTime > 0) {
				hoursLeft = endTime / (1000 * 60 * 60);
				long minLeft = endTime % (1000 * 60 * 60);
				minutesLeft = minLeft / (1000 * 60);
				// round up any remaining seconds to a full minute
				if ((minutesLeft * 1000) * 60 + hoursLeft * 60 * 60 * 1000 < endTime) {
					minutesLeft++;
				}
			} 
			// Rounding up can push minutes to 60. For example, 3,599,500 ms gives 0 h 59 m, which
			// rounds to 60 and becomes 1 h 0 m here.
			if (minutesLeft >= 60) {
				minutesLeft = 0;
				hoursLeft++;
			}
			
			String remainigTime = null;
			
			if(AppContextHolder.isHoursAndMinutesFormat()){
				remainigTime = hoursLeft + "h " + minutesLeft + "m";
			}
			else{
				switch (mode) {
					case ON_FOR:
						remainigTime = TranslationManager.getInstance().format("API_LoadControl_Schedule_On_For", Long.toString(hoursLeft),
								Long.toString(minutesLeft));
						break;
					case ON_FOR_LEFT:
						remainigTime = TranslationManager.getInstance().format("API_LoadControl_Schedule_Time_Left",
								Long.toString(hoursLeft), Long.toString(minutesLeft));
						break;
					case TIME_LEFT:
						remainigTime = TranslationManager.getInstance().format("API_LoadControl_Schedule_Duration_Time",
								Long.toString(hoursLeft), Long.toString(minutesLeft));
						break;
					default:
						remainigTime = "";
						break;
				}
			}
			
			return remainigTime;
		} else {
			return "";
		}
	}

	/**
	 * Hides the head container and the donut together; enableButtons shows both again.
	 */
	private void disableButtons() {
		headContainer.setVisibility(View.GONE);
		donutProgress.setVisibility(View.GONE);
	}
    
    private void enableButtons() {
		headContainer.setVisibility(View.VISIBLE);
		donutProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Set to true when setSelectedButton starts the spinner animation.
     */
    private boolean isAnimating = false;
    
    /**
     * Inflates the layout with this view as parent, so the children become part of this
     * LinearLayout, then keeps references to them. The spinner gets a hardware layer so its
     * repeating animation draws from a cached layer. Clicks on the head container go to onClick,
     * which is empty.
     */
    private void Init() {
    		headImageDimensions = getResources().getDimensionPixelOffset(DimenRes.loadControlHeadImageSize);

    	LayoutInflater mInflater = LayoutInflater.from(getContext());
		layout = mInflater.inflate(LayoutRes.loadControlNonExpandingButton, this);
        expandingLinearLayout = (LinearLayout) layout.findViewById(IdRes.expandingLinearLayout);
        headContainer = (LinearLayout) layout.findViewById(IdRes.headContainer);
        headImage = (ImageView) layout.findViewById(IdRes.headImage);
        headText = (TextView) layout.findViewById(IdRes.headText);
        loadingSpinnerImage = (ImageView) layout.findViewById(IdRes.loadingSpinnerImage);
        loadingSpinnerImage.setLayerType(LAYER_TYPE_HARDWARE, null);
        donutProgress = (DonutProgress) layout.findViewById(IdRes.donutProgress);
        
        headContainer.setOnClickListener(this);
    }
    
    
	
    @Override
    public void onClick(View v) {
    }

    
    /**
     * Returns the milliseconds from now until whenTimerEnds, cast to int; the value is negative
     * once the end has passed. whenTimerEnds must be set, because the Long is unboxed.
     */
    public Integer calculateProgressOfDonut() {
    	return (int) (getWhenTimerEnds() - getCurrentTime());
    }

	
	/**
	 * Returns wall-clock time in milliseconds, the same scale as whenTimerEnds.
	 */
	public long getCurrentTime() {
		return Calendar.getInstance().getTimeInMillis();

	}
	
	public DonutProgress getDonutProgress() {
		return donutProgress;
	}
	
	
	
	public LinearLayout getExpandingLinearLayout() {
		return expandingLinearLayout;
	}

	/**
	 * return The head container.
	 */
	public LinearLayout getHeadContainer() {
		return headContainer;
	}

	/**
	 * return The head images.
	 */
	public ImageView getHeadImage() {
		return headImage;
	}

    /**
     * return The head text.
     */
    public TextView getHeadText() {
        return headText;
    }
    
    /**
     * return The loadingSpinnerImage view.
     */
    public ImageView getLoadingSpinnerImage() {
        return loadingSpinnerImage;
    }
    

	public State getSelectedState() {
		return mSelectedState;
	}

	
	public int getTimerHoursLeft() {
		return hoursLeft;
	}
	
	public int getTimerMinutesLeft() {
		return minutesLeft;
	}
	
	public long getTotalTimer() {
		return totalTimer;
	}

	public Long getWhenTimerEnds() {
		return whenTimerEnds;
	}

	/**
	 * @return the mPosition
	 */
	public int getmPosition() {
		return mPosition;
	}

	public void hideDonutProgress() {
		this.getDonutProgress().setVisibility(View.GONE); 
		
	}
	
	public LoadControlNonExpandingButton(Context context) {
		super(context);
		Init(); 
	}
	
	public LoadControlNonExpandingButton(Context context, AttributeSet attr) {
        super(context, attr);
        Init();
    }
	
	public LoadControlNonExpandingButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}
	
	public void setDonutCurrentProgress(int i) {
		donutProgress.setProgress(i);
	}

	
	public void setExpandingLinearLayout(
			LinearLayout expandingLinearLayout) {
		// Only the stored reference changes. Later calls such as setSelectedButton style the given
		// view, while the inflated one stays in the layout.
		this.expandingLinearLayout = expandingLinearLayout;
	}

	/**
	 * set a new container to be the head container.
	 */
	public void setHeadContainer(LinearLayout headContainer) {
		this.headContainer = headContainer;
	}

	/**
	 * set a new ImageView to be the head image.
	 */
	public void setHeadImage(ImageView headImage) {
		this.headImage = headImage;
	}


    /**
     * set a new TextView to be the headText.
     */
    public void setHeadText(TextView headText) {
        this.headText = headText;
    }

    
    /**
     * Sets the ring maximum directly; showDonutProgress overwrites it with the total timer.
     */
    public void setMaxDonutProgress(int calculateProgressOfDonut) {
    	donutProgress.setMax(calculateProgressOfDonut);
	}
	
	
	
	/**
	 * First hides the donut and head image and resets the head image to the square size from Init
	 * with zero margins, so every call starts from the same layout. ON and OFF set the matching
	 * background, translated label and text colour, and only ON clears the head image drawable.
	 * IN_PROGRESS hides the expanding layout, shows the spinner and starts its animation.
	 */
	public void setSelectedButton(State type) {
		donutProgress.setVisibility(View.GONE);
    	getHeadImage().setVisibility(View.GONE);
		
		getHeadImage().getLayoutParams().height = headImageDimensions ;
		getHeadImage().getLayoutParams().width = headImageDimensions ;
		((LinearLayout.LayoutParams)getHeadImage().getLayoutParams()).setMargins(0, 0, 0, 0);
		switch (type) {
			case ON:
				
				getExpandingLinearLayout().setBackground(getResources().getDrawable(DrawableRes.loadControlOnBackground));
				getExpandingLinearLayout().setVisibility(View.VISIBLE);
				getHeadText().setVisibility(View.VISIBLE);
				getHeadText().setText(TranslationManager.getInstance().translate("API_LoadControl_Status_ON"));
				getHeadText().setTextColor(getResources().getColor(ColorRes.loadControlOnText));
			
				getHeadImage().setImageDrawable(null);
				
				loadingSpinnerImage.setVisibility(View.INVISIBLE);
				loadingSpinnerImage.clearAnimation();
				
				break;
			case OFF:
				
				getExpandingLinearLayout().setBackground(getResources().getDrawable(DrawableRes.loadControlOffBackground));
				getExpandingLinearLayout().setVisibility(View.VISIBLE);
				getHeadText().setVisibility(View.VISIBLE);
				getHeadText().setText(TranslationManager.getInstance().translate("API_LoadControl_Status_OFF"));
				getHeadText().setTextColor(getResources().getColor(ColorRes.loadControlOffText));
				
				
				loadingSpinnerImage.setVisibility(View.INVISIBLE);
				loadingSpinnerImage.clearAnimation();
				
				break;
			case IN_PROGRESS:
				
				// The state is stored inside this case because the block after the switch handles
				// only ON and OFF.
				mSelectedState = State.IN_PROGRESS;
				
				getExpandingLinearLayout().setVisibility(View.INVISIBLE);
				
				loadingSpinnerImage.setVisibility(View.VISIBLE);
				headImage.setVisibility(View.GONE);
				donutProgress.setVisibility(View.GONE);
				
				
				Animation fadeOut = AnimationUtils.loadAnimation(getContext(), AnimRes.loadingSpinner);

				loadingSpinnerImage.startAnimation(fadeOut);
				isAnimating = true;

				break;
		}
		// For ON and OFF the state is stored, and the spinner is set to GONE with its animation
		// cleared, overriding the INVISIBLE set inside those cases.
		if (!type.equals(State.IN_PROGRESS)) {

			mSelectedState = type;
			
			loadingSpinnerImage.setVisibility(View.GONE);
			loadingSpinnerImage.clearAnimation();
		}
		
	}
	
	
	/**
	 * Changes only the stored state; unlike setSelectedButton it leaves every view as it is.
	 */
	public void setSelectedState(State state) {
		this.mSelectedState = state;
	}
	
	/**
	 * @param timerHoursLeft the hours remaining until this timer ends
	 */
	public void setTimerHoursLeft(int timerHoursLeft) {
		this.hoursLeft = timerHoursLeft;
	}
	/**
	 * @param timerMinutesLeft the minutes remaining until this timer ends
	 */
	public void setTimerMinutesLeft(int timerMinutesLeft) {
		this.minutesLeft = timerMinutesLeft;
	}
	
	public void setTotalTimer(long totalTimer) {
		this.totalTimer = totalTimer;
	}

	/**
	 * End instant in milliseconds; calculateProgressOfDonut, and through it showDonutProgress,
	 * depend on it.
	 */
	public void setWhenTimerEnds(Long whenTimerEnds) {
		this.whenTimerEnds = whenTimerEnds;
	}

	/**
	 * @param whenTimerStart the whenTimerStart to set
	 */
	public void setWhenTimerStart(Long whenTimerStart) {
		this.whenTimerStart = whenTimerStart;
	}



	/**
	 * @param mPosition the mPosition to set
	 */
	public void setmPosition(int mPosition) {
		this.mPosition = mPosition;
	}

	/**
	 * Sets the ring maximum to the total timer and its progress to the elapsed part (total minus
	 * remaining), capped at the maximum. Example: a total of 3,600,000 ms with 900,000 ms left
	 * gives progress 2,700,000 of 3,600,000, three quarters of the ring. Once the end has passed
	 * the remaining part is negative, so the cap keeps the ring full.
	 */
	public void showDonutProgress() {
		final DonutProgress donutProgress = this.getDonutProgress();
		donutProgress.setMax((int) this.getTotalTimer());
		donutProgress.setProgress(Math.min((int) this.getTotalTimer() - 
				this.calculateProgressOfDonut(), donutProgress.getMax()));
		donutProgress.setVisibility(View.VISIBLE); 
		
	}
}
