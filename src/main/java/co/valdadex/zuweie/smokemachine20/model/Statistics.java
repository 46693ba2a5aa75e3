package co.valdadex.zuweie.smokemachine20.model;

import co.valdadex.zuweie.smokemachine20.R;
import co.valdadex.zuweie.smokemachine20.ctrl.ToolUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.annotation.Convert;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.NotNull;
import org.greenrobot.greendao.converter.PropertyConverter;

@Entity
public class Statistics {


    @Id(autoincrement = true)
    private Long id;
    @NotNull
    private String name;
    @NotNull
    private String notes;
    @NotNull
    private String subtitle;

    private int tempunit;
    private int acttemp;
    private int setp1temp;
    private int setp2temp;
    private int outsidetemp;

    private int setcooktime;
    private int setsmokertime;
    private int setcooktemp;

    @Convert(converter=TtpointsConverter.class, columnType=String.class)
    private List<Ttpoint> ttpoints = new ArrayList<>();

    @Generated(hash = 1170957751)
    public Statistics(Long id, @NotNull String name, @NotNull String notes,
                      @NotNull String subtitle, int tempunit, int acttemp, int setcooktime,
                      int setsmokertime, int setcooktemp, int setp1temp, int setp2temp, int outsidetemp,
                      List<Ttpoint> ttpoints) {
        this.id = id;
        this.name = name;
        this.notes = notes;
        this.subtitle = subtitle;
        this.tempunit = tempunit;
        this.acttemp = acttemp;
        this.setcooktime = setcooktime;
        this.setsmokertime = setsmokertime;
        this.setcooktemp = setcooktemp;
        this.setp1temp = setp1temp;
        this.setp2temp = setp2temp;
        this.outsidetemp = outsidetemp;
        this.ttpoints = ttpoints;
    }

    @Generated(hash = 637857764)
    public Statistics() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public List<Ttpoint> getTtpoints() {
        return this.ttpoints;
    }

    public void setTtpoints(List<Ttpoint> ttpoints) {
        this.ttpoints = ttpoints;
    }

    public Statistics toCopy(){
        Statistics statistics = new Statistics();
        statistics.name = name;
        statistics.notes = notes;
        statistics.subtitle = subtitle;

        statistics.tempunit = tempunit;
        statistics.acttemp = acttemp;
        statistics.setcooktime = setcooktime;
        statistics.setsmokertime = setsmokertime;
        statistics.setcooktemp = setcooktemp;
        statistics.setp1temp = setp1temp;
        statistics.setp2temp = setp2temp;
        statistics.outsidetemp = outsidetemp;

        statistics.ttpoints.addAll(this.ttpoints);
        return statistics;
    }

    public static Statistics toTest(){
        Statistics statistics = new Statistics();
        statistics.name = "test";
        statistics.notes = "test";
        statistics.subtitle = "test";

        statistics.tempunit = 0;
        statistics.acttemp = 199;
        statistics.setcooktime = 199;
        statistics.setsmokertime = 199;
        statistics.setcooktemp = 199;
        statistics.setp1temp = 199;
        statistics.setp2temp = 199;
        statistics.outsidetemp = 199;

        statistics.ttpoints = new ArrayList<>(0);
        for (int i = 0 ; i < 10 ;i++){
            Ttpoint ttp = new Ttpoint(100,199,199,199,1000,"test");
            statistics.ttpoints.add(ttp);
        }
        return statistics;
    }

    public boolean isEmpty(){
        return ttpoints==null || ttpoints.isEmpty();
    }

    public void resetStatistic(){
        this.name = "";
        this.notes = "";
        this.subtitle = "";
        this.ttpoints.clear();
    }

    public int getTempunit() {
        return this.tempunit;
    }

    public void setTempunit(int tempunit) {
        this.tempunit = tempunit;
    }

    public int getActtemp() {
        return this.acttemp;
    }

    public void setActtemp(int acttemp) {
        this.acttemp = acttemp;
    }

    public int getSetp1temp() {
        return this.setp1temp;
    }

    public void setSetp1temp(int setp1temp) {
        this.setp1temp = setp1temp;
    }

    public int getSetp2temp() {
        return this.setp2temp;
    }

    public void setSetp2temp(int setp2temp) {
        this.setp2temp = setp2temp;
    }

    public int getOutsidetemp() {
        return this.outsidetemp;
    }

    public void setOutsidetemp(int outsidetemp) {
        this.outsidetemp = outsidetemp;
    }

    public int getSetcooktime() {
        return this.setcooktime;
    }

    public void setSetcooktime(int setcooktime) {
        this.setcooktime = setcooktime;
    }

    public int getSetsmokertime() {
        return this.setsmokertime;
    }

    public void setSetsmokertime(int setsmokertime) {
        this.setsmokertime = setsmokertime;
    }

    public int getSetcooktemp() {
        return this.setcooktemp;
    }

    public void setSetcooktemp(int setcooktemp) {
        this.setcooktemp = setcooktemp;
    }

    public static class Ttpoint {

        public static final int TYPE_COOK_TEMP = 1;
        public static final int TYPE_P1_TEMP = 2;
        public static final int TYPE_P2_TEMP = 3;


        public int time = 0;
        public int cook_temp = 0;
        public int p1_temp = 0;
        public int p2_temp = 0;
        public long real_time = 0;

        public String state = "";


        public Ttpoint(int time,int cook_temp,int p1_temp,int p2_temp,long real_time,String state){
            this.time = time;
            this.cook_temp = cook_temp;
            this.p1_temp = p1_temp;
            this.p2_temp = p2_temp;
            this.real_time = real_time;
            this.state = state;
        }

        public int getTemp(int type,boolean isUnitF){
            int temp = -1;
            switch (type){
                case TYPE_COOK_TEMP:
                    temp = cook_temp;
                    break;
                case TYPE_P1_TEMP:
                    temp = p1_temp;
                    break;
                case TYPE_P2_TEMP:
                    temp = p2_temp;
                    break;
            }
            if (temp>0 && isUnitF)
                temp = ToolUtils.temp_c2f(temp);
            return temp;
        }

        public static int getTempColorRs(int type){
            int rc = R.color.cook_theme;
            switch (type){
                case TYPE_COOK_TEMP:
                    rc = R.color.cook_theme;
                    break;
                case TYPE_P1_TEMP:
                    rc = R.color.p1_theme;
                    break;
                case TYPE_P2_TEMP:
                    rc = R.color.p2_theme;
                    break;
            }
            return rc;
        }
    }

    public static class TtpointsConverter implements PropertyConverter<List<Ttpoint> , String>{

        @Override
        public List<Ttpoint> convertToEntityProperty(String databaseValue) {
            List<Ttpoint> ttpoints = new ArrayList<>();
            // an empty list is stored as an empty string
            if (databaseValue.isEmpty())
                return ttpoints;
            // -1 keeps an empty last state; the trailing comma leaves one empty field after it.
            String[] points = databaseValue.split(",", -1);
            for (int i = 0 ; i < points.length - 1 ; i++){
                int _t = Integer.valueOf(points[i]);
                int _c = Integer.valueOf(points[++i]);
                int _p1 = Integer.valueOf(points[++i]);
                int _p2 = Integer.valueOf(points[++i]);
                long _r = Long.valueOf(points[++i]);
                String _s = points[++i];
                Ttpoint ttpoint = new Ttpoint(_t,_c,_p1,_p2,_r,_s);
                ttpoints.add(ttpoint);
            }
            return ttpoints;
        }

        /**
         * _t,_c,_p1,_p2,_r,_s,
         */
        @Override
        public String convertToDatabaseValue(List<Ttpoint> entityProperty) {
            StringBuffer stringBuffer = new StringBuffer();
            for (Ttpoint ttpoint : entityProperty){
                stringBuffer.append(String.format("%d,%d,%d,%d,%d,%s,",ttpoint.time,ttpoint.cook_temp,ttpoint.p1_temp,ttpoint.p2_temp,ttpoint.real_time,ttpoint.state));
            }
            return stringBuffer.toString();
        }
    }
}
