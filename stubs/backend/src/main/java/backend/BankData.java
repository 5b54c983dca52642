package backend;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reference data (not answers): major Chinese banks with their CNAPS bank-type codes, brand
 * colours and card BIN prefixes, and provinces and cities with their GB/T 2260 codes.
 */
final class BankData {
    private BankData() {
    }

    static final class Bank {
        final String code, name, color;
        final String[] bins;

        Bank(String code, String name, String color, String... bins) {
            this.code = code;
            this.name = name;
            this.color = color;
            this.bins = bins;
        }
    }

    static final Bank[] BANKS = {
        new Bank("102", "中国工商银行", "#C7000B", "622202", "622208", "621226", "620200", "955880"),
        new Bank("103", "中国农业银行", "#009882", "622848", "622845", "622841", "95599"),
        new Bank("104", "中国银行", "#B81C22", "621661", "621660", "456351", "601382"),
        new Bank("105", "中国建设银行", "#0066B3", "621700", "622700", "436742", "622280"),
        new Bank("301", "交通银行", "#1D2088", "622260", "622262", "405512"),
        new Bank("302", "中信银行", "#E60012", "622690", "621773", "433670"),
        new Bank("303", "中国光大银行", "#6A1B9A", "622660", "622661", "406254"),
        new Bank("304", "华夏银行", "#D7000F", "622630", "622631", "622632"),
        new Bank("305", "中国民生银行", "#00794A", "622622", "415599", "421393"),
        new Bank("306", "广发银行", "#C8102E", "622568", "621462", "406365"),
        new Bank("307", "平安银行", "#F26B1D", "622155", "621626", "622156"),
        new Bank("308", "招商银行", "#D7000F", "622588", "621483", "410062", "622609"),
        new Bank("309", "兴业银行", "#004B91", "622909", "622908", "438588"),
        new Bank("310", "上海浦东发展银行", "#0A3A7E", "622521", "622522", "456418"),
        new Bank("403", "中国邮政储蓄银行", "#007F3D", "621799", "622188", "621098"),
    };

    static Bank bank(String code) {
        for (Bank b : BANKS) {
            if (b.code.equals(code)) {
                return b;
            }
        }
        return null;
    }

    /** The bank whose BIN is the longest prefix of the card number; null when none is. */
    static Bank byCard(String cardNo) {
        Bank found = null;
        int best = 0;
        for (Bank b : BANKS) {
            for (String bin : b.bins) {
                if (cardNo.startsWith(bin) && bin.length() > best) {
                    found = b;
                    best = bin.length();
                }
            }
        }
        return found;
    }

    /** Provinces (code to name) and their cities. */
    static final Map<String, String> PROVINCES = new LinkedHashMap<>();
    static final Map<String, Map<String, String>> CITIES = new LinkedHashMap<>();

    private static void province(String code, String name, String... cities) {
        PROVINCES.put(code, name);
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < cities.length; i += 2) {
            m.put(cities[i], cities[i + 1]);
        }
        CITIES.put(code, m);
    }

    static {
        province("11", "北京市", "1101", "北京市");
        province("31", "上海市", "3101", "上海市");
        province("32", "江苏省", "3201", "南京市", "3202", "无锡市", "3205", "苏州市");
        province("33", "浙江省", "3301", "杭州市", "3302", "宁波市", "3303", "温州市");
        province("35", "福建省", "3501", "福州市", "3502", "厦门市");
        province("44", "广东省", "4401", "广州市", "4403", "深圳市", "4404", "珠海市", "4406", "佛山市");
        province("51", "四川省", "5101", "成都市", "5107", "绵阳市");
        province("42", "湖北省", "4201", "武汉市", "4205", "宜昌市");
    }

    /** The city code for a city name; null when it is not in the table. */
    static String cityCode(String cityName) {
        for (Map<String, String> cities : CITIES.values()) {
            for (Map.Entry<String, String> e : cities.entrySet()) {
                if (e.getValue().equals(cityName) || e.getValue().equals(cityName + "市")) {
                    return e.getKey();
                }
            }
        }
        return null;
    }
}
