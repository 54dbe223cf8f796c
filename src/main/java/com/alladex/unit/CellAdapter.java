/*
 * Backs a list of up to eight time-slot rows. Each row is one index across thirteen parallel
 * Integer lists: start and end hour and minute, seven weekday flags, delete state and on/off
 * state. Every method that adds, removes or clears touches all thirteen lists together, so they
 * keep one length and a position always means the same slot. getView draws a row into the
 * time_cell layout and wires its buttons. Weekday and on/off buttons flip the stored 0/1 value
 * before reporting to the callback. Start, end and delete buttons only report the position and
 * leave any change to the callback owner.
 */
package com.alladex.unit;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alladex.bluewater.R;

import java.util.ArrayList;
import java.util.List;

public class CellAdapter extends BaseAdapter {

    /**
     * One title per position, so the array's eight entries match the eight-row cap in addItem;
     * getView indexes it directly by position.
     */
    static private String[] cellTitles =
            new String[]{"第一段", "第二段", "第三段", "第四段", "第五段", "第六段", "第七段", "第八段"};

    /**
     * Taken from the parent activity once in the constructor and reused for every new row view.
     */
    private LayoutInflater layoutInflater;
    /**
     * Kept only to build the over-limit alert in addItem.
     */
    private Activity saveParent;

    /**
     * The lists from here to onOffState are parallel: element i of each list belongs to row i, and
     * getCount reads the length from startHs.
     */
    private List<Integer> startHs;
    private List<Integer> startMs;
    private List<Integer> endHs;
    private List<Integer> endMs;

    private List<Integer> mondays;
    private List<Integer> tuesdays;
    private List<Integer> wednesdays;
    private List<Integer> thursdays;
    private List<Integer> fridays;
    private List<Integer> saturdays;
    private List<Integer> sundays;

    /**
     * Nonzero shows the row's delete button, 0 hides it; changed from outside through
     * modifyDelStateOfPosition.
     */
    private List<Integer> delStates;
    /**
     * 0 draws the switch-off image and nonzero draws switch-on; the row's on/off button toggles it
     * in place.
     */
    private List<Integer> onOffState;

    /**
     * May be null; deleteItem and every click handler check it before calling.
     */
    private CellOnClickListenerCallback callback;

    /**
     * 时间段单元格的点击及清空回调接口
     **/
    public interface CellOnClickListenerCallback {
        /**
         * Fired by deleteItem once the only remaining row has been removed.
         */
        void cellIsEmpty();

        void startButtonOnClicked( int index );

        void endButtonOnClicked( int index );

        void monButtonOnClicked( int index );

        void tueButtonOnClicked( int index );

        void wedButtonOnClicked( int index );

        void thuButtonOnClicked( int index );

        void friButtonOnClicked( int index );

        void satButtonOnClicked( int index );

        void sunButtonOnClicked( int index );

        void delButtonOnClicked( int index );

        void onOffButtonClicked( int index );
    }


    /**
     * All lists start empty, so getCount is 0 until addItem runs.
     */
    public CellAdapter( Activity parent, CellOnClickListenerCallback callback ) {

        this.saveParent = parent;
        startHs = new ArrayList<>();
        startMs = new ArrayList<>();
        endHs = new ArrayList<>();
        endMs = new ArrayList<>();
        mondays = new ArrayList<>();
        tuesdays = new ArrayList<>();
        wednesdays = new ArrayList<>();
        thursdays = new ArrayList<>();
        fridays = new ArrayList<>();
        saturdays = new ArrayList<>();
        sundays = new ArrayList<>();
        delStates = new ArrayList<>();
        onOffState = new ArrayList<>();

        layoutInflater = parent.getLayoutInflater();
        this.callback = callback;
    }


    /**
     * Appends to all lists only while fewer than eight rows exist. On a call with eight rows
     * already present, nothing is stored and a non-cancelable alert is shown instead. The method
     * returns nothing either way, so a caller that also writes the row elsewhere must compare
     * getCount before and after.
     */
    public void addItem( int sh, int sm, int eh, int em,
                         int mon, int tue, int wed, int thu, int fri, int sat, int sun,
                         int delstate, int onoffstate ) {

        if ( startHs.size() < 8 ) {

            startHs.add( sh );
            startMs.add( sm );
            endHs.add( eh );
            endMs.add( em );
            mondays.add( mon );
            tuesdays.add( tue );
            wednesdays.add( wed );
            thursdays.add( thu );
            fridays.add( fri );
            saturdays.add( sat );
            sundays.add( sun );
            delStates.add( delstate );
            onOffState.add( onoffstate );

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder( saveParent );
            builder.setTitle( "增加開關機設置提醒" );
            builder.setMessage( "組數不能超出8組" );
            builder.setPositiveButton( "確定", null );
            builder.setCancelable( false );
            builder.show();
        }
    }


    /**
     * Throws if idx is outside the current rows.
     */
    public int getDelStateByPosition( int idx ) {
        return delStates.get( idx );
    }


    /**
     * Overwrites the flag without redrawing; the delete button's visibility follows it on the next
     * getView for that position.
     */
    public void modifyDelStateOfPosition( int idx, int value ) {
        delStates.set( idx, value );
    }


    /**
     * Removes the row at idx from every list. If the list held exactly one row before removal,
     * cellIsEmpty also fires. idx must be in range or remove throws. Later rows shift down by one,
     * so their positions, titles and ids all change.
     */
    public void deleteItem( int idx ) {

        if ( startHs.size() > 1 ) {

            deleteCellItemSubHandle( idx );

        } else {
            deleteCellItemSubHandle( idx );

            if ( callback != null ) {
                callback.cellIsEmpty();
            }
        }

    }


    /**
     * Removes index idx from all thirteen lists in one pass so they stay aligned. The int argument
     * selects List.remove by index, not by value.
     */
    private void deleteCellItemSubHandle( int idx ) {
        startHs.remove( idx );
        startMs.remove( idx );
        endHs.remove( idx );
        endMs.remove( idx );
        mondays.remove( idx );
        tuesdays.remove( idx );
        wednesdays.remove( idx );
        thursdays.remove( idx );
        fridays.remove( idx );
        saturdays.remove( idx );
        sundays.remove( idx );
        delStates.remove( idx );
        onOffState.remove( idx );
    }


    /**
     * Empties all lists without calling cellIsEmpty, unlike removing the last row through
     * deleteItem.
     */
    public void clearList() {

        startHs.clear();
        startMs.clear();
        endHs.clear();
        endMs.clear();
        mondays.clear();
        tuesdays.clear();
        wednesdays.clear();
        thursdays.clear();
        fridays.clear();
        saturdays.clear();
        sundays.clear();
        delStates.clear();
        onOffState.clear();
    }


    /**
     * Every list has the same length, so the start-hour list gives the row count.
     */
    @Override
    public int getCount() {
        return startHs.size();
    }


    /**
     * Builds a new CellModel from the current values on each call, so edits to the returned object
     * never reach the adapter's lists.
     */
    @Override
    public Object getItem( int position ) {

        CellModel tmp = new CellModel();
        tmp.setStartHour( startHs.get( position ) );
        tmp.setStartMinute( startMs.get( position ) );
        tmp.setEndHour( endHs.get( position ) );
        tmp.setEndMinute( endMs.get( position ) );
        tmp.setMonday( mondays.get( position ) );
        tmp.setTuesday( tuesdays.get( position ) );
        tmp.setWednesday( wednesdays.get( position ) );
        tmp.setThursday( thursdays.get( position ) );
        tmp.setFriday( fridays.get( position ) );
        tmp.setSaturday( saturdays.get( position ) );
        tmp.setSunday( sundays.get( position ) );
        tmp.setDelState( delStates.get( position ) );
        tmp.setOnOffState( onOffState.get( position ) );

        return tmp;
    }


    /**
     * The position serves as the id, so a row's id drops by one when an earlier row is deleted.
     */
    @Override
    public long getItemId( int position ) {
        return position;
    }


    @Override
    public View getView( final int position, View convertView, ViewGroup parent ) {

        // Holds the row's views and is cached as the view's tag, so recycled rows skip the
        // findViewById lookups.
        CellItemModel cellItemModel;

        if ( convertView == null ) {
            convertView = layoutInflater.inflate( R.layout.time_cell, parent, false );
            cellItemModel = new CellItemModel();

            cellItemModel.cellTitle = convertView.findViewById( R.id.titletext );
            cellItemModel.delButton = convertView.findViewById( R.id.btn_del );
            cellItemModel.startButton = convertView.findViewById( R.id.tstart );
            cellItemModel.endButton = convertView.findViewById( R.id.tend );
            cellItemModel.monButton = convertView.findViewById( R.id.btn1 );
            cellItemModel.tueButton = convertView.findViewById( R.id.btn2 );
            cellItemModel.wedButton = convertView.findViewById( R.id.btn3 );
            cellItemModel.thuButton = convertView.findViewById( R.id.btn4 );
            cellItemModel.friButton = convertView.findViewById( R.id.btn5 );
            cellItemModel.satButton = convertView.findViewById( R.id.btn6 );
            cellItemModel.sunButton = convertView.findViewById( R.id.btn7 );
            cellItemModel.onOffButton = convertView.findViewById( R.id.useronoff );

            convertView.setTag( cellItemModel );

        } else {
            cellItemModel = (CellItemModel) convertView.getTag();
        }

        // Throws for position 8 or more; the cap in addItem keeps positions below the array
        // length.
        cellItemModel.cellTitle.setText( cellTitles[position] );

        // Both parts are zero-padded to two digits: hour 7 and minute 5 show as 07:05, while a
        // stored 25 still shows as 25.
        cellItemModel.startButton.setText( String.format( "%02d:%02d", startHs.get( position ), startMs.get( position ) ) );
        // Listeners are replaced on every bind because a recycled view still holds the handlers,
        // and the captured position, of the row it showed before.
        cellItemModel.startButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if ( callback != null ) {
                    callback.startButtonOnClicked( position );
                }
            }
        } );


        cellItemModel.endButton.setText( String.format( "%02d:%02d", endHs.get( position ), endMs.get( position ) ) );
        cellItemModel.endButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if ( callback != null ) {
                    callback.endButtonOnClicked( position );
                }
            }
        } );


        if ( delStates.get( position ) == 0 ) {
            cellItemModel.delButton.setVisibility( View.INVISIBLE );

        } else {
            cellItemModel.delButton.setVisibility( View.VISIBLE );
        }

        // The image reflects the stored value at bind time only; clicks below change the value but
        // not the image.
        if ( onOffState.get( position ) == 0 ) {
            cellItemModel.onOffButton.setBackgroundResource( R.drawable.switchoff );

        } else {
            cellItemModel.onOffButton.setBackgroundResource( R.drawable.switchon );
        }

        // Flips the stored state before calling back, so the callback already sees the new value.
        // 0 becomes 1 and any nonzero value becomes 0. The switch image is redrawn only when
        // getView runs again for this row.
        cellItemModel.onOffButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if ( onOffState.get( position ) == 0 ) {
                    onOffState.set( position, 1 );

                } else {
                    onOffState.set( position, 0 );
                }

                if ( callback != null ) {
                    callback.onOffButtonClicked( position );
                }
            }
        } );


        // Only reports the position; the adapter's lists are not changed here.
        cellItemModel.delButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if ( callback != null ) {
                    callback.delButtonOnClicked( position );
                }
            }
        } );


        // 0 means unselected with black text and any nonzero value means selected with white text.
        // The six day buttons that follow use the same rule on their own lists.
        if ( mondays.get( position ) == 0 ) {
            cellItemModel.monButton.setSelected( false );
            cellItemModel.monButton.setTextColor( Color.BLACK );

        } else {
            cellItemModel.monButton.setSelected( true );
            cellItemModel.monButton.setTextColor( Color.WHITE );
        }

        // Toggles the stored Monday flag first, then reports it. The button's selected state and
        // colour stay as they are until the row is bound again. The other day buttons below work
        // the same way.
        cellItemModel.monButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                setMonButtonByIndex( position );
                if ( callback != null ) {
                    callback.monButtonOnClicked( position );
                }
            }
        } );


        if ( tuesdays.get( position ) == 0 ) {
            cellItemModel.tueButton.setSelected( false );
            cellItemModel.tueButton.setTextColor( Color.BLACK );

        } else {
            cellItemModel.tueButton.setSelected( true );
            cellItemModel.tueButton.setTextColor( Color.WHITE );
        }

        cellItemModel.tueButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                setTueButtonByIndex( position );
                if ( callback != null ) {
                    callback.tueButtonOnClicked( position );
                }
            }
        } );


        if ( wednesdays.get( position ) == 0 ) {
            cellItemModel.wedButton.setSelected( false );
            cellItemModel.wedButton.setTextColor( Color.BLACK );

        } else {
            cellItemModel.wedButton.setSelected( true );
            cellItemModel.wedButton.setTextColor( Color.WHITE );
        }

        cellItemModel.wedButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                setWedButtonByIndex( position );
                if ( callback != null ) {
                    callback.wedButtonOnClicked( position );
                }
            }
        } );


        if ( thursdays.get( position ) == 0 ) {
            cellItemModel.thuButton.setSelected( false );
            cellItemModel.thuButton.setTextColor( Color.BLACK );

        } else {
            cellItemModel.thuButton.setSelected( true );
            cellItemModel.thuButton.setTextColor( Color.WHITE );
        }

        cellItemModel.thuButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                setThuButtonByIndex( position );
                if ( callback != null ) {
                    callback.thuButtonOnClicked( position );
                }
            }
        } );


        if ( fridays.get( position ) == 0 ) {
            cellItemModel.friButton.setSelected( false );
            cellItemModel.friButton.setTextColor( Color.BLACK );

        } else {
            cellItemModel.friButton.setSelected( true );
            cellItemModel.friButton.setTextColor( Color.WHITE );
        }

        cellItemModel.friButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                setFriButtonByIndex( position );
                if ( callback != null ) {
                    callback.friButtonOnClicked( position );
                }
            }
        } );


        if ( saturdays.get( position ) == 0 ) {
            cellItemModel.satButton.setSelected( false );
            cellItemModel.satButton.setTextColor( Color.BLACK );

        } else {
            cellItemModel.satButton.setSelected( true );
            cellItemModel.satButton.setTextColor( Color.WHITE );
        }

        cellItemModel.satButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                setSatButtonByIndex( position );
                if ( callback != null ) {
                    callback.satButtonOnClicked( position );
                }
            }
        } );


        if ( sundays.get( position ) == 0 ) {
            cellItemModel.sunButton.setSelected( false );
            cellItemModel.sunButton.setTextColor( Color.BLACK );

        } else {
            cellItemModel.sunButton.setSelected( true );
            cellItemModel.sunButton.setTextColor( Color.WHITE );
        }

        cellItemModel.sunButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                setSunButtonByIndex( position );
                if ( callback != null ) {
                    callback.sunButtonOnClicked( position );
                }
            }
        } );


        // Recycled views come back as the same object, now rebound to this position's values and
        // listeners.
        return convertView;
    }


    /**
     * Stores the value as given with no range check; the four time setters here only update memory
     * and do not redraw the row.
     */
    public void setStartHsByIndex( int idx, int value ) {
        startHs.set( idx, value );
    }


    public void setStartMsByIndex( int idx, int value ) {
        startMs.set( idx, value );
    }


    public void setEndHsByIndex( int idx, int value ) {
        endHs.set( idx, value );
    }


    public void setEndMsByIndex( int idx, int value ) {
        endMs.set( idx, value );
    }


    /**
     * Flips the flag: 0 becomes 1 and any other value becomes 0, so a stored 2 becomes 0. The six
     * setters below apply the same rule to their own day lists.
     */
    public void setMonButtonByIndex( int idx ) {

        if ( mondays.get( idx ) == 0 ) {
            mondays.set( idx, 1 );

        } else {
            mondays.set( idx, 0 );
        }
    }


    public void setTueButtonByIndex( int idx ) {

        if ( tuesdays.get( idx ) == 0 ) {
            tuesdays.set( idx, 1 );

        } else {
            tuesdays.set( idx, 0 );
        }
    }


    public void setWedButtonByIndex( int idx ) {

        if ( wednesdays.get( idx ) == 0 ) {
            wednesdays.set( idx, 1 );

        } else {
            wednesdays.set( idx, 0 );
        }
    }


    public void setThuButtonByIndex( int idx ) {

        if ( thursdays.get( idx ) == 0 ) {
            thursdays.set( idx, 1 );

        } else {
            thursdays.set( idx, 0 );
        }
    }


    public void setFriButtonByIndex( int idx ) {

        if ( fridays.get( idx ) == 0 ) {
            fridays.set( idx, 1 );

        } else {
            fridays.set( idx, 0 );
        }
    }


    public void setSatButtonByIndex( int idx ) {

        if ( saturdays.get( idx ) == 0 ) {
            saturdays.set( idx, 1 );

        } else {
            saturdays.set( idx, 0 );
        }
    }


    /**
     * Called by the Sunday button in getView just before sunButtonOnClicked, so the callback reads
     * the flipped value.
     */
    public void setSunButtonByIndex( int idx ) {

        if ( sundays.get( idx ) == 0 ) {
            sundays.set( idx, 1 );

        } else {
            sundays.set( idx, 0 );
        }
    }

}
