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
     * Replaces the view's layout params with RelativeLayout params. Float values are cast to int,
     * so 10.9 becomes 10. The right and bottom margins are always 0.
     */
    static public void setRLFrame( View view, float left, float top, float width, float hhight ) {

        RelativeLayout.LayoutParams SearchParames =
                new RelativeLayout.LayoutParams( (int) width, (int) hhight );

        SearchParames.setMargins( (int) left, (int) top, 0, 0 );
        view.setLayoutParams( SearchParames );
    }


    public interface EditDialogListener { void onReturn( String strReturn ); }


    /**
     * iTyp is passed to setInputType. The listener runs only on the positive button, and gets the
     * text exactly as typed, which may be empty. The negative button just closes the dialog.
     */
    static public void showEditDialog( final Context context, String strTitle, String strExeLabal, String strNoLabal,
                                       int iTyp, final EditDialogListener lEditDialogLis ) {

        // Declared final so the click listener below can read it.
        final EditText et = new EditText( context ); // final 讓匿名内部類可以存取该变量
        et.setInputType( iTyp ); // 輸入類型： InputType.TYPE_CLASS_NUMBER 數字

        new AlertDialog.Builder( context )
                .setTitle( strTitle )
                .setIcon( android.R.drawable.ic_dialog_info )
                .setView( et )
                .setPositiveButton( strExeLabal, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {

                        lEditDialogLis.onReturn( et.getText().toString() );
                    }
                } )
                .setNegativeButton( strNoLabal, null )
                .show();
    }


    static public void myToast( Context context, String strTmp ) {

        Toast toast = Toast.makeText( context, strTmp, Toast.LENGTH_LONG );
        // Anchors the long toast to the bottom edge with no extra offset.
        toast.setGravity( Gravity.BOTTOM, 0, 0 );
        toast.show();
    }
}
