/*
 * Turns the stages of a planned journey into rows of list_item_stage, each with a mode icon and a
 * sentence of directions. getView picks a branch by the stage's travel mode, which must equal
 * "Walk", "TakeBus", "TakeTrain" or "TakeTram" exactly; any other mode leaves the row's icon and
 * text as they were. Icons are found by drawable name at runtime through the stored context and
 * decoded into bitmaps. Each branch checks both stop numbers with Integer.parseInt, except the
 * train branch when it has a route, and every failure lands in one catch that blanks the text.
 */
package com.zalvira.wearei3.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvira.wearei3.R;
import com.zalvira.wearei3.dataobjects.Route;
import com.zalvira.wearei3.dataobjects.Stage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RoutePlannerArrayAdapter extends ArrayAdapter<Stage> {

    private static final String tag = "RoutePlannerArrayAdapter";

    /**
     * The same context passed to the super constructor, used for resources and for the package
     * name when resolving drawables by name.
     */
    private Context _context;

    /**
     * These point at the icon and text views of the last bound row and are refreshed on each
     * getView call.
     */
    private ImageView rootImage;
    private TextView rootDescription;
    private List<Stage> items = new ArrayList<Stage>();

    public RoutePlannerArrayAdapter(Context context, int textViewResourceId, List<Stage> items) {
        super(context, textViewResourceId, items);
        this._context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Stage getItem(int index) {
        // Null past the end; getView then returns the row with nothing changed.
        return this.items.size() > index ? this.items.get(index) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            Log.d("RoutePlannerArrayAdaptr", "Starting XML Row Inflation ... ");
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_stage, parent, false);
            Log.d("RoutePlannerArrayAdaptr", "Successfully completed XML Row Inflation!");
        }

        Stage stage = getItem(position);
        if (stage != null) {
            this.rootImage = (ImageView) row.findViewById(R.id.item_icon);
            this.rootDescription = (TextView) row.findViewById(R.id.item_description);
            // Any exception, such as a non-numeric number, a null field or an empty route list, is
            // printed and the row's text is cleared, so a recycled row shows no other stage's
            // directions.
            try {
                // 0 is also what getIdentifier returns when no drawable has the given name.
                int fileResId = 0;
                if (stage._travelMode.equals("Walk")) {
                    fileResId = _context.getResources().getIdentifier("walk", "drawable", _context.getPackageName());
                    Bitmap bm = BitmapFactory.decodeResource(_context.getResources(), fileResId);
                    this.rootImage.setImageBitmap(bm);
                }

                if (stage._travelMode.equals("Walk")) {
                    fileResId = _context.getResources().getIdentifier("walk", "drawable", _context.getPackageName());
                    Bitmap bm = BitmapFactory.decodeResource(_context.getResources(), fileResId);
                    this.rootImage.setImageBitmap(bm);

                    // The distance is rounded up to whole metres, so "120.3" becomes 121 and the
                    // text reads "Walk approximately 121 metres from <from> to <to>". A
                    // non-numeric or null distance throws, and the catch blanks the text.
                    Object[] descriptionSet = {(int) Math.ceil(Double.parseDouble(stage._earthDistance)), stage._fromAddress, stage._toAddress};
                    String description = "";
                    description = description + "Walk approximately ";
                    description = description + descriptionSet[0].toString();
                    description = description + " metres";
                    description = description + " from ";
                    description = description + descriptionSet[1];
                    // Stop numbers must be numeric; a bad one aborts the row text
                    int beginningStopNumber = Integer.parseInt(stage._fromStopNo);
                    // The type test ignores case, so "BusStop" and "busstop" both add ", Stop" and
                    // the number. Other stop types get only the address, though their number is
                    // still parsed above.
                    if (stage._fromStopType.toLowerCase().equals("busstop")) {
                        description = description + ", Stop ";
                        description = description + stage._fromStopNo;
                    }
                    description = description + " to ";
                    description = description + descriptionSet[2];
                    int destinationStopNumber = Integer.parseInt(stage._toStopNo);
                    if (stage._toStopType.toLowerCase().equals("busstop")) {
                        description = description + ", Stop ";
                        description = description + stage._toStopNo;
                    }
                    this.rootDescription.setText(description);
                } else if (stage._travelMode.equals("TakeBus")) {
                    fileResId = _context.getResources().getIdentifier("bus", "drawable", _context.getPackageName());
                    Bitmap bm = BitmapFactory.decodeResource(_context.getResources(), fileResId);
                    this.rootImage.setImageBitmap(bm);

                    // A null route list throws a NullPointerException here, and the catch turns it
                    // into blank text.
                    Iterator<Route> iter = stage._routes.iterator();
                    if (iter != null) {
                        // With no routes, the lowercased origin stop number takes the place of a
                        // bus number. When both ends are bus stops this gives "Take bus <stopNo>
                        // from <from>, Stop <stopNo> to <to>, Stop <toNo>".
                        if (!iter.hasNext()) {
                            Object[] descriptionSet = {stage._fromStopNo.toLowerCase(), stage._fromAddress, stage._toAddress};
                            String description = "";
                            description = description + "Take bus ";
                            description = description + descriptionSet[0];
                            description = description + " from ";
                            description = description + descriptionSet[1];
                            int beginningStopNumber = Integer.parseInt(stage._fromStopNo);
                            if (stage._fromStopType.toLowerCase().equals("busstop")) {
                                description = description + ", Stop ";
                                description = description + stage._fromStopNo;
                            }
                            description = description + " to ";
                            description = description + descriptionSet[2];
                            int destinationStopNumber = Integer.parseInt(stage._toStopNo);
                            if (stage._toStopType.toLowerCase().equals("busstop")) {
                                description = description + ", Stop ";
                                description = description + stage._toStopNo;
                            }
                            this.rootDescription.setText(description);
                        } else {
                            Route route = iter.next();
                            // The ":I" and ":O" suffixes are removed and the rest is lowercased,
                            // so "46A:O" becomes "46a" and the text reads "Take bus (46a Towards
                            // <towards>): from <from> to <to>".
                            Object[] descriptionSet = {route._number.replace(":I", "").replace(":O", "").toLowerCase(), route._towards, stage._fromAddress, stage._toAddress};
                            String description = "";
                            description = description + "Take bus (";
                            description = description + descriptionSet[0];
                            description = description + " Towards ";
                            description = description + descriptionSet[1];
                            description = description + "): from ";
                            description = description + descriptionSet[2];
                            int beginningStopNumber = Integer.parseInt(stage._fromStopNo);
                            if (stage._fromStopType.toLowerCase().equals("busstop")) {
                                description = description + ", Stop ";
                                description = description + stage._fromStopNo;
                            }
                            description = description + " to ";
                            description = description + descriptionSet[3];
                            int destinationStopNumber = Integer.parseInt(stage._toStopNo);
                            if (stage._toStopType.toLowerCase().equals("busstop")) {
                                description = description + ", Stop ";
                                description = description + stage._toStopNo;
                            }
                            this.rootDescription.setText(description);
                        }
                    }
                } else if (stage._travelMode.equals("TakeTrain")) {
                    // Train stages get the icon_dart drawable whatever their routes.
                    fileResId = _context.getResources().getIdentifier("icon_dart", "drawable", _context.getPackageName());
                    Bitmap bm = BitmapFactory.decodeResource(_context.getResources(), fileResId);
                    this.rootImage.setImageBitmap(bm);

                    Iterator<Route> iter = stage._routes.iterator();
                    if (iter != null) {
                        if (!iter.hasNext()) {
                            // Without routes the origin stop number fills the brackets: "Take
                            // train (<stopNo>) from <from> to <to>", with ", Stop <no>" after each
                            // end that is a bus stop.
                            Object[] descriptionSet = {stage._fromStopNo.toLowerCase(), stage._fromAddress, stage._toAddress};
                            String description = "";
                            description = description + "Take train ";
                            description = description + "(" + descriptionSet[0];
                            description = description + ")";
                            description = description + " from ";
                            description = description + descriptionSet[1];
                            int beginningStopNumber = Integer.parseInt(stage._fromStopNo);
                            if (stage._fromStopType.toLowerCase().equals("busstop")) {
                                description = description + ", Stop ";
                                description = description + stage._fromStopNo;
                            }
                            description = description + " to ";
                            description = description + descriptionSet[2];
                            int destinationStopNumber = Integer.parseInt(stage._toStopNo);
                            if (stage._toStopType.toLowerCase().equals("busstop")) {
                                description = description + ", Stop ";
                                description = description + stage._toStopNo;
                            }
                            this.rootDescription.setText(description);
                        } else {
                            Route route = iter.next();
                            Object[] descriptionSet = {route._number.replace(":I", "").replace(":O", "").toLowerCase(), route._towards};
                            // With a route, the text names only the line and the direction, for
                            // example "46a Towards <towards> " with a trailing space. The
                            // addresses are left out and no stop number is parsed. The array is
                            // passed as the format's varargs and fills both %s.
                            String description = String.format("%s Towards %s ", descriptionSet);
                            this.rootDescription.setText(description);
                        }
                    }
                } else if (stage._travelMode.equals("TakeTram")) {
                    // Tram stages default to the icon_luas drawable and switch to icon_dart when
                    // the first route number contains "dart" in any case. The size check keeps
                    // get(0) from failing on an empty list.
                    fileResId = _context.getResources().getIdentifier("icon_luas", "drawable", _context.getPackageName());
                    if (stage._routes.size() > 0 && stage._routes.get(0)._number.toLowerCase().contains("dart"))
                        fileResId = _context.getResources().getIdentifier("icon_dart", "drawable", _context.getPackageName());
                    Bitmap bm = BitmapFactory.decodeResource(_context.getResources(), fileResId);
                    this.rootImage.setImageBitmap(bm);

                    Iterator<Route> iter = stage._routes.iterator();
                    if (iter != null) {
                        if (!iter.hasNext()) {
                            // Without routes the sentence is "Take (<stopNo>) from <from> to
                            // <to>", with no word for the mode.
                            Object[] descriptionSet = {stage._fromStopNo.toLowerCase(), stage._fromAddress, stage._toAddress};
                            String description = "";
                            description = description + "Take ";
                            description = description + "(" + descriptionSet[0];
                            description = description + ")";
                            description = description + " from ";
                            description = description + descriptionSet[1];
                            int beginningStopNumber = Integer.parseInt(stage._fromStopNo);
                            if (stage._fromStopType.toLowerCase().equals("busstop")) {
                                description = description + ", Stop ";
                                description = description + stage._fromStopNo;
                            }
                            description = description + " to ";
                            description = description + descriptionSet[2];
                            int destinationStopNumber = Integer.parseInt(stage._toStopNo);
                            if (stage._toStopType.toLowerCase().equals("busstop")) {
                                description = description + ", Stop ";
                                description = description + stage._toStopNo;
                            }
                            this.rootDescription.setText(description);
                        } else {
                            Route route = iter.next();
                            // Tram route numbers keep their case, unlike in the bus and train
                            // branches; only ":I" and ":O" are removed.
                            Object[] routeSpecifics = {route._number.replace(":I", "").replace(":O", ""), route._towards};
                            // A non-blank towards gives "<number> Towards <towards>", and a null
                            // or blank one gives just the number, both trimmed. So "Red:I" with no
                            // towards yields "Take Red from <from> to <to>".
                            String routeSpecificsDescription = (route._towards != null && route._towards.trim().length() > 0) ? String.format("%s Towards %s ", routeSpecifics).trim() : String.format("%s ", routeSpecifics[0]).trim();
                            Object[] descriptionSet = {routeSpecificsDescription, stage._fromAddress, stage._toAddress};
                            String description = "";
                            description = description + "Take ";
                            description = description + descriptionSet[0];
                            description = description + " from ";
                            description = description + descriptionSet[1];
                            int beginningStopNumber = Integer.parseInt(stage._fromStopNo);
                            if (stage._fromStopType.toLowerCase().equals("busstop")) {
                                description = description + ", Stop ";
                                description = description + stage._fromStopNo;
                            }
                            description = description + " to ";
                            description = description + descriptionSet[2];
                            int destinationStopNumber = Integer.parseInt(stage._toStopNo);
                            if (stage._toStopType.toLowerCase().equals("busstop")) {
                                description = description + ", Stop ";
                                description = description + stage._toStopNo;
                            }
                            this.rootDescription.setText(description);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // An icon set before the failure stays in place; only the text is cleared.
                this.rootDescription.setText("");
            }
        }

        return row;
    }

}
