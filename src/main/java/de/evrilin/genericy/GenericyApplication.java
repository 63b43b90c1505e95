/*
 * Boots the Spring application, logs a text banner once startup has finished, and adjusts the
 * embedded Tomcat connector so request paths may contain encoded slashes and backslashes. main
 * hands control to Spring Boot, which scans for components from this package, starts the embedded
 * server and applies the connector customizer bean defined below. Only after run returns is the
 * banner logged. Scheduling support is switched on for the whole context.
 */
package de.evrilin.genericy;

import org.apache.tomcat.util.buf.EncodedSolidusHandling;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.embedded.tomcat.TomcatConnectorCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class GenericyApplication {
    /**
     * Static logger for this class; it is used only to print the banner from main.
     */
    private final static Logger LOG = LoggerFactory.getLogger(GenericyApplication.class);

    /**
     * Multi-line text logged once at info level after startup; the two leading newlines push it
     * below the log line's own prefix, so the art starts on a fresh line.
     */
    public static final String BANNER =
            "\n\n                         hX$                                                                                                                          \n                        o{_z$                                                                                                                         \n                       h}-?_c@                                                                                                                        \n                      $u+??--k$                                                                                                                       \n                     hthx_-?mvu$                                                                                                                      \n                    k[+(ox?mz__u@                                                                                                                     \n                   b[-?_)kbu_??_x$                                                                                                                    \n                  MO_??-?b r_??_v#B                                                                                                                   \n                 m:Ym?_]p  @n__zo{rB                                                                                                                  \n                Z,^^Ym[d    @xco1__rB                                                                                                                 \n               q\"^\"\"'X%       M}_??+r$                                                                                                                \n              qd_`\"^;C0      abc_???O                                                                                                                 \n             0^]o-.IO{.u    h[}kz+?m                                                                                                                  \n            L\"^']h}L}'\"`n$ k[--}bXm                                                                                                                   \n           k^^\"\".{ r \"\"\"'q${_??_{%     BMoo*W$     B********8   W*#     M*M    &*******#$  @*****M&$     B**@      8#oo#8    @**&     #*#             \n          Jnr`\"^Ip W?'\"`udCp]--?q     &kbbbbbh@    %bbbbbbbdW   obbM    aba    *bbbbbbbb$  Bbbbbbbbh%    8bbB     #bbbbbb#    obk@   &bbM             \n         J^`vx'Ib   8?.vk[+Jd]?p     %bba&%Mkbo    %bb#&&&&&B   obkkB   obo    *bhW&&&&&   Bbb*&&#kbh$   8bbB    Wbb*88*bb&   Bkb#   abh$             \n        Y^^\"^xud     &Ld[-?_Uqd      obh@   MbbB   %bb8         obkbo   obo    *bh         Bbb&   Wbb%   8bbB   $hbo    aba    *bk@ &bb&              \n       8-'\"\"`!W        x+??-?M      $hb#    $WMB   %bb8         obkkbW  obo    *bh         Bbb&   %bb8   8bbB   8bb8    Wao$   @kb# abo               \n      z[o-'`iwfm     q/or_-[b       BkbW           %bk*MMMM8    oba*bk@ obo    *bhMMMMM$   Bbb&  $*bkB   8bbB   &bkB            Mbh#bb%               \n     z^'[o-iqt_?w   q?_|or]b        Bkb&  M*##*B   %bkbbbbd*    oba@hbo obo    *bkbbbbbB   Bbkhoohbb#    8bbB   Wbk@            $hbbb*                \n    v`\"\"'?ap|_?--Z m?-?_(ko         Bkb&  hdbbb&   %bk*MMMM8    oba 8bb&obo    *bhMMMMM$   BbkbbbbbM     8bbB   Wbk@             &bkkB                \n   Mj'\"\"`!M#[-??-0MZ-??-[a          @kbM  8&Mbb8   %bb8         oba  *bhhbo    *bh         Bbb#%WkbW     8bbB   8bb%    B&8      $hbo                 \n  uIbn``>*  o}_-mw]mw?_}h            aba    Bbb8   %bb8         oba  @hbkbo    *bh         Bbb&  obk@    8bbB   BkbM    *bh$      hb*                 \n u``Idx<*    o1Zw?--mw1a             &bb#$ $Wbb&   %bb&$$$$$    oba   &bkbo    *bh@$$$$$   Bbb&  Bkb#    8bbB    obh8 $8kb#       hb*                 \nj`\"\"^:bB      $q_???_Z%               *bbhahbbhB   %bkkhhhhkW   oba    obbo    *bkhhhhhh@  Bbb&   *bbB   8bbB    Bhbkhhbbh@       hb*                 \nC,^\"`_0p      Zb|_?-{a                 Whkbbh*B    %kkkkkkkbW   *ka    @hko    *kkkkkkkh@  Bkk&   @hk*   8kkB     @*kbbh*@        ak*                 \n O,'?mi,w    Y']o/+{*                    BBB$       $$$$$$$$$   $$$     $$$    $$$$$$$$$    $$     $$$    $$        $BB$          $$$    is up and running\n  O[Oi`^:Z  X^\"']hx*                                                                                                                                  \n   8<'\"\"`IBb'^\"\".(                                                                                                                                    \n    m:^^,ZzQu`\"`ih                                                                                                                                    \n     q:,mX',Zv.>*                                                                                                                                     \n      qZc`\"^,QXo                                                                                                                                      \n       M;`\"\"'+$                                                                                                                                       \n        dI^`~#                                                                                                                                        \n         b;~M                                                                                                                                         \n          hM                                                                                                                                          \n";

    /**
     * Startup runs in a fixed order: the full Spring context first, then the banner.
     */
    public static void main(String[] args) {
        // Blocks until the application context has been refreshed and the embedded server has
        // started; if startup fails, run throws and the banner below is never logged.
        SpringApplication.run(GenericyApplication.class, args);
        // Goes through SLF4J at info level, so it appears only when the logging configuration
        // enables info for this class.
        LOG.info(BANNER);
    }

    /**
     * Lets encoded '/' and backslashes pass through in request paths.
     */
    @Bean
    public TomcatConnectorCustomizer connectorCustomizer() {
        // Spring Boot applies TomcatConnectorCustomizer beans to the embedded connector before it
        // starts, so both settings hold for every request the server accepts.
        return connector -> {
            // With PASS_THROUGH, an encoded slash (%2F) in the path is left undecoded rather than
            // rejected or turned into a separator, so a path such as a%2Fb reaches handlers as one
            // segment that they must decode themselves.
            connector.setEncodedSolidusHandling(EncodedSolidusHandling.PASS_THROUGH.getValue());
            // Permits a literal backslash in the request path; Tomcat then treats it as a path
            // delimiter, so a\b is handled like a/b.
            connector.setAllowBackslash(true);
        };
    }

}
