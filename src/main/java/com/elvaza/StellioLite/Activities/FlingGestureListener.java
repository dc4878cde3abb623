/*
 * Maps flings on the lock screen to track changes: a leftward fling calls playNext and a rightward
 * one calls playPrevious on the owning LockScreenActivity. Vertical flings are consumed with no
 * action, and short, slow or diagonal ones return false so they stay unhandled.
 */
package com.elvaza.StellioLite.Activities;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

class FlingGestureListener extends GestureDetector.SimpleOnGestureListener{

	private final int minVelocity;
	private final int minDistance;
	final LockScreenActivity activity;

	public FlingGestureListener(LockScreenActivity base) {
		super();
		this.activity = base;
		ViewConfiguration vc = ViewConfiguration.get(base);
		// Thresholds scale with screen density: three paging slops of travel and 1.5 times the
		// minimum fling speed.
		minDistance = vc.getScaledPagingTouchSlop()*3;
		minVelocity = (int)(vc.getScaledMinimumFlingVelocity()*1.5f);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// GestureDetector only goes on to report a fling if onDown returned true.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Deltas are start minus end, so a positive dX is a leftward move and a positive dY an
		// upward one. The main axis must exceed twice the other: dX 300 with dY 100 passes, while
		// dX 300 with dY 200 fails.
		float dY = e1.getY() - e2.getY();
		float dX = e1.getX() - e2.getX();
		float absX = Math.abs(dX);
		float absY = Math.abs(dY);
		float vY = Math.abs(velocityY);
		float vX = Math.abs(velocityX);

		//vertical swipes are consumed without any action
		if (dY > minDistance && vY > minVelocity && dY > absX*2){
			return true;//up swipe
		}
		else if(absY > minDistance && vY > minVelocity && absY > absX*2){
			return true;//down swipe
		}

		else if(dX > minDistance && vX > minVelocity && dX > absY*2){
			activity.playNext();//left swipe 

		}
		else if(absX > minDistance && vX > minVelocity && absX > absY*2){
			activity.playPrevious();// right swipe 
		}
		else return false;
		return true;
	}

}
