/*
 * Static helpers for a temperature-logging screen. fetchDataSets turns a Statistics point series
 * into MPAndroidChart line sets, solid where readings are positive and dashed across gaps, and
 * setDataSets loads them into a LineData. statistics2CSV writes the same series to a CSV file,
 * fills its header row through getLocation, getLocalCity and getWeather, and returns the file
 * path, the kind of argument sendEmail attaches. getLocation and getLocalCity both read the shared
 * SmokerService.location fix. localImageCache names its thumbnail files with md5, and the
 * remaining methods convert units or check input.
 */
package co.valdadex.zuweie.smokemachine20.ctrl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.valdadex.zuweie.smokemachine20.R;
import co.valdadex.zuweie.smokemachine20.SmokerService;
import co.valdadex.zuweie.smokemachine20.model.Statistics;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointD;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class ToolUtils {

    /**
     * Converts using the display density, so 10 dp on a density-2.0 screen gives 20 px.
     */
    public static float dip2px(Context context, float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    /**
     * Builds one LineDataSet per run of consecutive positive readings, plus dashed two-point sets
     * that bridge the runs, and returns the solid sets first and the dashed ones after. Example
     * with temps 0,50,60,0,70 at times 0..4: the runs are (1,50)-(2,60) and (4,70). A dash
     * (2,60)-(4,70) joins them and a dash (0,0)-(1,50) leads in. There is no tail dash, because
     * the last run ends at the last time. When lastpolyline is non-null, its slot 0 receives the
     * final solid set.
     */
    public static List<LineDataSet> fetchDataSets(Context context, int what, Statistics statistics, LineDataSet[] lastpolyline, boolean isUnitF) {

        List<LineDataSet> dataSets = new LinkedList<>();

        // 把一条时间曲线按温度是否有效分成若干段，每段由连续的有效点组成。
        List<List<Entry>> polylines = new LinkedList<>();
        // 用虚线把相邻分段的首尾点连接起来，以及补齐开头和结尾。
        List<List<Entry>> dashlines = new LinkedList<>();


        boolean start_polyline = false;
        List<Entry> polyline = null;

        int size = statistics.getTtpoints().size();
        // An empty point list makes get(size - 1) throw, so at least one point is required.
        int last_time = statistics.getTtpoints().get(size - 1).time;
        int first_time = statistics.getTtpoints().get(0).time;
        for (int i = 0; i < size; i++) {
            int time = statistics.getTtpoints().get(i).time;
            int temp = statistics.getTtpoints().get(i).getTemp(what, isUnitF);
            // A reading of zero or below ends the current run and is never plotted as a solid
            // point.
            if (temp > 0) {
                if (!start_polyline) {
                    polyline = new LinkedList<Entry>();
                    start_polyline = true;
                }
                polyline.add(new Entry(time, temp));

            } else {
                if (start_polyline) {
                    polylines.add(polyline);
                    start_polyline = false;
                }
            }
        }
        // Closes a run that reaches the final point, since no non-positive reading follows to
        // close it.
        if (start_polyline) {
            polylines.add(polyline);
        }


        // Each gap gets a dash from the last point of one run to the first point of the next, so n
        // runs give n - 1 bridges.
        for (int i = 0; i < polylines.size()-1; i++) {
            List<Entry> line1 = polylines.get(i);
            List<Entry> line2 = polylines.get(i+1);

            List<Entry> dashline = new LinkedList<>();

            float start_dash_time = line1.get(line1.size()-1).getX();
            float start_dash_temp = line1.get(line1.size()-1).getY();
            dashline.add(new Entry(start_dash_time, start_dash_temp));

            float end_dash_time = line2.get(0).getX();
            float end_dash_temp = line2.get(0).getY();
            dashline.add(new Entry(end_dash_time, end_dash_temp));

            dashlines.add(dashline);
        }

        // 开头的虚线
        if (!polylines.isEmpty()) {
            List<Entry> first_polyline = polylines.get(0);
            int first_polyline_point_time = (int) first_polyline.get(0).getX();
            // The leading dash rises from temperature 0 at the series start; it is skipped when
            // the first run already begins there.
            if (first_polyline_point_time != first_time) {
                List<Entry> dashline = new LinkedList<>();
                int first_polyline_point_temp = (int) first_polyline.get(0).getY();
                dashline.add(new Entry(first_time, 0));
                dashline.add(new Entry(first_polyline_point_time, first_polyline_point_temp));
                dashlines.add(dashline);
            }
        }

        // 尾部延长的虚线
        if (!polylines.isEmpty()) {
            List<Entry> last_polyline = polylines.get(polylines.size()-1);
            int last_polyline_point_time = (int)last_polyline.get(last_polyline.size()-1).getX();
            // The tail dash stays level at the last valid temperature up to the series end.
            if (last_polyline_point_time != last_time) {
                List<Entry> dashline = new LinkedList<>();
                int last_polyline_point_temp = (int)last_polyline.get(last_polyline.size()-1).getY();
                dashline.add(new Entry(last_polyline_point_time, last_polyline_point_temp));
                dashline.add(new Entry(last_time, last_polyline_point_temp));
                dashlines.add(dashline);
            }
        }

        for (int i = 0; i < polylines.size(); i++) {
            List<Entry> entries = polylines.get(i);
            LineDataSet dataSet = new LineDataSet(entries, "");
            dataSet.setDrawCircleHole(false);
            dataSet.setDrawCircles(false);
            // Solid sets hide value labels with a zero text size, and the dashed sets hide them
            // with setDrawValues(false). Both use the same color resource, so the runs and bridges
            // of one reading match.
            dataSet.setValueTextSize(0);
            dataSet.setColor(context.getResources().getColor(Statistics.Ttpoint.getTempColorRs(what)));
            if (i == polylines.size()-1 && lastpolyline != null) {
                lastpolyline[0] = dataSet;
            }
            dataSets.add(dataSet);
        }

        for (int i = 0; i < dashlines.size(); i++) {
            List<Entry> entries = dashlines.get(i);
            LineDataSet dataSet = new LineDataSet(entries, "");
            dataSet.setDrawCircleHole(false);
            dataSet.setDrawCircles(false);
            dataSet.setDrawValues(false);
            // Dash and gap lengths of 30 with phase 0.
            dataSet.enableDashedLine(30, 30, 0);
            dataSet.setColor(context.getResources().getColor(Statistics.Ttpoint.getTempColorRs(what)));
            dataSets.add(dataSet);
        }
        return dataSets;
    }

    public static void setDataSets(LineData lineData, List<LineDataSet> dataSets) {
        // Adds in list order, so the solid runs are added before their bridging dashes.
        for (int i = 0; i < dataSets.size(); i++) {
            lineData.addDataSet(dataSets.get(i));
        }
    }

    /**
     * Sets the dialog's title and input text and returns the two views in the order {title,
     * input}.
     */
    public static View[] initC1Dlg(View dlgview, String title, String input_tx) {
        TextView titletx = (TextView) dlgview.findViewById(R.id.c1_title);
        EditText input = (EditText) dlgview.findViewById(R.id.c1_input);

        titletx.setText(title);
        input.setText(input_tx);

        View[] views = {titletx, input};
        return views;
    }

    public static int sendEmail(String mailto, String attachfile, Context context) {
        Uri attach_uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File file = new File(attachfile);
            attach_uri = FileProvider.getUriForFile(context, "co.valdadex.zuweie.smokemachine20", file);
        } else {
            attach_uri = Uri.parse("file://" + attachfile);
        }

        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
        it.putExtra(Intent.EXTRA_EMAIL, new String[]{mailto});
        it.putExtra(Intent.EXTRA_STREAM, attach_uri);
        it.putExtra(Intent.EXTRA_SUBJECT, "cvs");

        Intent.createChooser(it, "Choose email Client");
        // The send intent itself is started when some activity can handle it, and a toast is shown
        // otherwise; the method returns 0 in both cases.
        if (it.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(it);
        } else {
            Toast.makeText(context, "No Email Client to send Email!", Toast.LENGTH_SHORT).show();
        }
        return 0;
    }

    /**
     * entry 的像素坐标
     */
    public static MPPointD calEntryPixPoint(LineChart linechart, ILineDataSet dataSet, int entryIndex, float phaseY) {
        Entry entry = dataSet.getEntryForIndex(entryIndex);
        // Y is scaled by phaseY before it is mapped through the transformer for the set's axis, so
        // a phaseY of 0.5 places the point at half its value.
        MPPointD pix = linechart.getTransformer(dataSet.getAxisDependency()).getPixelForValues(entry.getX(), entry.getY() * phaseY);

        return pix;
    }

    /**
     * The cast truncates toward zero: 37 gives 32 + 66.6 = 98.6, which is returned as 98.
     */
    public static int temp_c2f(int c) {
        return (int) (32 + c * 1.8f);
    }

    /**
     * Rounds instead of truncating: 98 gives 66 / 1.8 = 36.67, which is returned as 37, so 37
     * survives a round trip.
     */
    public static int temp_f2c(int f) {
        return Math.round((f - 32) / 1.8f);
    }

    public static String statistics2CSV(Statistics stats, Context context) throws IOException {
        String tempUnit = "";
        // Unit 1 labels the columns with the Celsius sign, and any other value with the Fahrenheit
        // sign.
        if (stats.getTempunit() == 1) {
            tempUnit = "\u2103";
        } else {
            tempUnit = "\u2109";
        }

        StringBuffer csv = new StringBuffer();
        csv.append("OS,Date,Device Name,Location,city,weather,,\n");
        String os = "Android " + Build.VERSION.RELEASE;
        String date = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        String device = Build.BRAND;
        String location = getLocation(context);
        String city = getLocalCity(context);
        String weather = getWeather();
        // The location is "latitude,longitude", so it is quoted to stay in one column.
        String data = String.format("%s,%s,%s,\"%s\",%s,%s,,\n", os, date, device, location, city, weather);
        csv.append(data);
        csv.append(",,,,,,,\n");
        csv.append("Alarms, Actual min, Actual temp, Time setpoint min, Temp setPoint " + tempUnit + ", Probe1 setpoint " + tempUnit + ", Probe2 setpoint " + tempUnit + ",Outside temp " + tempUnit + "\n");

        // The Actual min column holds the number of recorded points.
        int actmin = stats.getTtpoints().size();
        int acttemp = stats.getActtemp();
        int time = stats.getSetcooktime();
        int temp = stats.getSetcooktemp();
        int p1temp = stats.getSetp1temp();
        int p2temp = stats.getSetp2temp();
        int outsidetemp = stats.getOutsidetemp();

        data = String.format(",%d,%d,%d,%d,%d,%d,%d\n", actmin, acttemp, time, temp, p1temp, p2temp, outsidetemp);
        csv.append(data);
        csv.append(",,,,,,\n");
        csv.append(",,Current cook temp,probe 1,probe 2\n");

        int ttsize = stats.getTtpoints().size();
        for (int i=0; i<ttsize; i++) {
            Statistics.Ttpoint ttpoint = stats.getTtpoints().get(i);
            int cook_temp = ttpoint.cook_temp;
            int p1_temp = ttpoint.p1_temp;
            int p2_temp = ttpoint.p2_temp;

            // Points are converted with temp_c2f only when the unit is 0, the same case the header
            // labels with the Fahrenheit sign; the set-point values above are written as stored.
            if (stats.getTempunit() == 0) {
                cook_temp = ToolUtils.temp_c2f(cook_temp);
                p1_temp = ToolUtils.temp_c2f(p1_temp);
                p2_temp = ToolUtils.temp_c2f(p2_temp);
            }
            // Each row carries the point's state and its index in the series, then the cook and
            // probe temperatures.
            data = String.format("%s,%d,%d,%d,%d\n", ttpoint.state, i, cook_temp, p1_temp, p2_temp);
            csv.append(data);
        }

        String csvpath = getSaveCSVpath(context);
        File file = new File(csvpath);
        if (!file.exists()) file.createNewFile();

        // FileOutputStream truncates an existing file, so each export replaces the previous
        // contents at the fixed path from getSaveCSVpath.
        FileOutputStream outputStream = new FileOutputStream(file);
        outputStream.write(csv.toString().getBytes());
        outputStream.close();

        return csvpath;
    }

    public static boolean isEmailFormat(String email) {
        String regex = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        return Pattern.matches(regex, email);
    }

    public static String getLocation(Context context) {
        // Returns latitude and longitude from the shared fix, joined by a comma, or an empty
        // string when there is no fix.
        if (SmokerService.location != null) {
            return SmokerService.location.getLatitude() + "," + SmokerService.location.getLongitude();
        }
        return "";
    }

    public static String getLocalCity(Context context) {

        if (SmokerService.location != null) {
            double lon = SmokerService.location.getLongitude();
            double lat = SmokerService.location.getLatitude();
            Geocoder geocoder = new Geocoder(context);
            List<Address> addresses = null;
            try {
                // Asks for at most one address; a geocoder IOException is printed and falls
                // through to the empty string.
                addresses = geocoder.getFromLocation(lat, lon, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (addresses != null && !addresses.isEmpty()) return addresses.get(0).getLocality();
        }
        return "";
    }

    public static String getWeather() {
        return "20";
    }

    public static String getSaveCSVpath(Context context) {
        // Uses a fixed file name in the app's external cache directory.
        return context.getExternalCacheDir() + "/statistics.csv";
    }

    public static String md5(String text) {
        String s = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(text.getBytes());
            byte[] sign = md5.digest();
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < sign.length; i++) {
                // Bytes are signed, so adding 256 maps them to 0-255, and values below 16 get a
                // leading zero to keep two hex digits: -1 becomes ff and 10 becomes 0a. The result
                // is null if MD5 is unavailable.
                int v = sign[i];
                if (v < 0) v += 256;
                if (v < 16) stringBuffer.append("0");
                stringBuffer.append(Integer.toHexString(v));
            }
            s = stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return s;
    }

    public static Bitmap localImageCache(Context context, String imgpath) {
        // The cache file name depends only on the MD5 of the source path, so a changed image at
        // the same path keeps its old thumbnail.
        String cacheImagefile = "cache_" + md5(imgpath) + ".jpg";
        File file = new File(context.getCacheDir().getAbsolutePath(), cacheImagefile);
        if (file.exists() == false) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(imgpath);
                if (bitmap == null) {
                    return null;
                }
                // extractThumbnail scales and center-crops to 120 by 120, and the JPEG is then
                // written at quality 100.
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, 120, 120);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Bitmap return_bm = null;
        // Decodes from the cache file for both new and existing entries. If writing failed and no
        // file exists, null is returned, as it also is when the source cannot be decoded.
        if (file.exists()) {
            return_bm = BitmapFactory.decodeFile(file.getPath());
        }

        return return_bm;
    }
}
