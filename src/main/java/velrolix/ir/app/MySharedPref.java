/*
 * Wraps the private "userData" preferences file to store and read the messaging token under one
 * key. The messaging service reads that same file and key directly.
 */
package velrolix.ir.app;

import android.content.Context;
import android.content.SharedPreferences;

public class MySharedPref {
    private Context context;
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;



    public MySharedPref(Context context){
        this.context = context;
        prefs = this.context.getSharedPreferences("userData", Context.MODE_PRIVATE);
        editor = this.context.getSharedPreferences("userData", Context.MODE_PRIVATE).edit();
    }

    public void saveToken(String token){
        editor.putString("localDta_TOKEN_FIR", token);

        editor.apply();
    }


    public String getToken(){
        // Returns "-" when no token has been saved yet.
        return prefs.getString("localDta_TOKEN_FIR", "-");
    }

}
