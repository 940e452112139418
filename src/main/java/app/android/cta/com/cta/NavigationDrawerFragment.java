/*
 * Side menu held in a DrawerLayout. It shows NavigationDrawerAdapter rows in a ListView, keeps the
 * checked row and reports each choice to the host, which must implement NavigationDrawerCallbacks.
 * The lifecycle sets the order: onAttach stores the host, onCreate restores and reports the
 * position, and onCreateView builds the list. The host must then call setUp to link the
 * DrawerLayout and the action bar toggle. A shared preference records that the user has opened the
 * drawer, after which it stops opening by itself.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cta.android.app.R;

public class NavigationDrawerFragment extends Fragment {

    private NavigationDrawerCallbacks mCallbacks;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    /**
     * Index of the checked row; saved in onSaveInstanceState and restored in onCreate, so
     * recreation keeps the selection.
     */
    private int mCurrentSelectedPosition = 0;
    private boolean mUserLearnedDrawer;
    /**
     * True when onCreate received a saved state; it suppresses both the first-run auto-open and
     * the repeated selection in onCreateView.
     */
    private boolean mFromSavedInstanceState;


    private ActionBarDrawerToggle mActionBarDrawerToggle;

    /**
     * Adaptador para el menu lateral
     */
    private NavigationDrawerAdapter mDrawerAdapter = null;


    /**
     * Checks the row, closes the drawer and notifies the host, each only if that part exists yet.
     * When called from onCreate, before any view exists, only the callback runs.
     */
    private void selectItem(int position) {

        mCurrentSelectedPosition = position;

        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * While the drawer is open, standard navigation mode and the app name replace whatever title
     * the current screen set.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    private ActionBar getSupportActionBar() {
        // The host is an AppCompatActivity: its platform action bar is null.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Marca la fila de inicio sin avisar a la actividad (InicioActivity.restaurarInicio).
     */
    public void marcarInicio() {
        mCurrentSelectedPosition = 0;
        // The list is used without a null check, so onCreateView must already have run.
        mDrawerListView.setItemChecked(0, true);
    }

    /**
     * Enlaza el menú con el DrawerLayout de la actividad. fragmentId es el marco del menú, el hijo
     * del DrawerLayout que lleva layout_gravity.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Must be called once the activity layout holds fragmentId. Until setUp runs, the toggle
        // is null, and onConfigurationChanged and onOptionsItemSelected depend on it.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mActionBarDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_drawer,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Vuelven el menú y el título de la actividad
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!mUserLearnedDrawer) {
                    // Abierto por el usuario: ya no se abre solo al arrancar
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                }
                // Makes onCreateOptionsMenu run again, so the global menu appears while the drawer
                // is open.
                getActivity().invalidateOptionsMenu();
            }
        };

        // La primera vez el menú se abre solo para darlo a conocer
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // El indicador se sincroniza cuando el DrawerLayout ya ha restaurado su estado
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mActionBarDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
    }

    public NavigationDrawerFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that lacks the interface fails here at attach time with a clear message, not at
        // the first selection.
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mActionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read before setUp runs, so setUp knows whether to open the drawer automatically.
        mUserLearnedDrawer = sp.getBoolean("navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            mFromSavedInstanceState = true;
        }

        // mCallbacks is already set by onAttach, so the host hears the position now. On a fresh
        // start onCreateView reports it again, so the host must accept the same position twice.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With the drawer closed nothing is added here and the activity's own menu stays.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        mDrawerListView.setDivider(null);

        // Kept in a field, so a rebuilt view reuses the same adapter instead of creating another.
        mDrawerAdapter = (mDrawerAdapter == null ? new NavigationDrawerAdapter(getActivity()) : mDrawerAdapter);
        mDrawerListView.setAdapter(mDrawerAdapter);

        if (!mFromSavedInstanceState) {
            selectItem(mCurrentSelectedPosition);
        }

        return mDrawerListView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // selectItem checks for null, so later selections no longer reach the old activity.
        mCallbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button press that opens or closes the drawer.
        if (mActionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", mCurrentSelectedPosition);
    }

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
