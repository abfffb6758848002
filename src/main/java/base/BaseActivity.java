package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the crop screen: an activity with a lifecycle, on whose scope its listeners launch.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
