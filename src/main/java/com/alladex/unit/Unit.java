/*
 * Static UI helpers that need no instance: placing a view inside a RelativeLayout, asking the user
 * for one line of text in a dialog, and showing a long toast at the bottom of the screen.
 */
package com.alladex.unit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class Unit {

    /**
     * Positions the view only through its top and left margins, replacing any layout params it
     * already had. The int casts cut floats toward zero, so 10.7 becomes 10. The params take
     * effect only when the view's parent is a RelativeLayout.
     */
    static public void setRLFrame( View view, float left, float top, float width, float height ) {

        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams( (int) width, (int) height );

        params.setMargins( (int) left, (int) top, 0, 0 );
        view.setLayoutParams( params );
    }


    /**
     * Receives the entered text from showEditDialog.
     */
    public interface EditDialogListener { void onReturn( String strReturn ); }


    /**
     * iType is passed to setInputType. The listener runs only on the positive button, and gets the
     * text exactly as typed, which may be empty. The negative button just closes the dialog.
     */
    static public void showEditDialog( final Context context, String strTitle, String strExeLabel, String strNoLabel,
                                       int iType, final EditDialogListener editDialogListener ) {

        final EditText et = new EditText( context ); // final 讓匿名内部類可以存取该变量
        et.setInputType( iType ); // 輸入類型： InputType.TYPE_CLASS_NUMBER 數字

        // The dialog is built and shown in one chain. The call returns at once, before the user
        // answers, so the result arrives only through the listener.
        new AlertDialog.Builder( context )
                .setTitle( strTitle )
                .setIcon( android.R.drawable.ic_dialog_info )
                .setView( et )
                .setPositiveButton( strExeLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {

                        editDialogListener.onReturn( et.getText().toString() );
                    }
                } )
                .setNegativeButton( strNoLabel, null )
                .show();
    }


    /**
     * Uses the long duration, and bottom gravity with zero x and y offsets.
     */
    static public void myToast( Context context, String strTmp ) {

        Toast toast = Toast.makeText( context, strTmp, Toast.LENGTH_LONG );
        toast.setGravity( Gravity.BOTTOM, 0, 0 );
        toast.show();
    }
}
