/*
 * An empty AppCompatActivity subclass that adds no behavior of its own.
 */
package soda.com.sodasipo;

import android.support.v7.app.AppCompatActivity;

public class DialogActivity extends AppCompatActivity {
}
