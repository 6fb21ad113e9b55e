/*
 * Shows the address books passed in the starting intent as a two-line list and returns the one the
 * user taps. The chosen book's url and name go back as result extras with RESULT_OK, while the
 * back button finishes with RESULT_CANCELED. The addressbooks list is filled in onCreate and
 * shared by the adapter and the click listener.
 */
package org.dmfs.draterix.authenticator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TwoLineListItem;

import app.ids.main.IdRes;
import app.ids.main.LayoutRes;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SelectAddressbookActivity extends Activity
{

  /**
   * One entry of the "addressbooks" bundle: the key is the URL and the value is the display name.
   */
  private class Addressbook
  {
    protected final String url;
    protected final String name;


    public Addressbook(String url, String name)
    {
      this.url = url;
      this.name = name;
    }
  }

  private ListView listView;
  private ArrayList<Addressbook> addressbooks = new ArrayList<Addressbook>();

  private class AddressbookAdapter extends ArrayAdapter<Addressbook>
  {

    private final LayoutInflater inflater;
    private final int layoutResource;

    public AddressbookAdapter(Context context, int layoutResource, List<Addressbook> objects)
    {
      super(context, layoutResource, objects);
      this.layoutResource = layoutResource;
      inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View itemView;
      Addressbook addressbook = getItem(position);
      if (addressbook == null)
      {
        return null;
      }

      if (convertView == null)
      {
        itemView = inflater.inflate(layoutResource, parent, false);
      }
      else
      {
        itemView = convertView;
      }

      // The cast requires the item layout's root to be a TwoLineListItem; onCreate passes
      // two_line_list_item.
      TwoLineListItem twoLineListItem = (TwoLineListItem) itemView;
      if (twoLineListItem.getText1() != null)
      {
        twoLineListItem.getText1().setText(addressbook.name);
      }
      if (twoLineListItem.getText2() != null)
      {
        // Only the URL's path is shown, so a URL ending in /dav/books/main/ displays as
        // "/dav/books/main/".
        twoLineListItem.getText2().setText(URI.create(addressbook.url).getPath());
      }

      return itemView;
    }
  }

  AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
  {
    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id)
    {
      Intent data = new Intent();
      // The position indexes the same list that backs the adapter, so it selects the tapped entry.
      Addressbook addressbook = addressbooks.get(position);
      data.putExtra("url", addressbook.url);
      data.putExtra("name", addressbook.name);
      setResult(RESULT_OK, data);
      finish();
    }
  };

  private Bundle addressbookBundle;

  public void onBackClick(View view)
  {
    // Cancelling still sends an empty Intent, so the caller gets no url or name.
    setResult(RESULT_CANCELED, new Intent());
    finish();
  }

  public void onNextClick(View view)
  {
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(LayoutRes.select_addressbook);

    Intent intent = getIntent();

    // The starting intent must carry an "addressbooks" bundle mapping each URL to a name.
    addressbookBundle = intent.getBundleExtra("addressbooks");
    for (String key : addressbookBundle.keySet())
    {
      addressbooks.add(new Addressbook(key, addressbookBundle.getString(key)));
    }

    listView = (ListView) findViewById(IdRes.list);
    AddressbookAdapter adapter = new AddressbookAdapter(this, LayoutRes.two_line_list_item, addressbooks);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(itemClickListener);
  }
}
