/*
 * Tests the aggregation tree: Range types that sort Sample beans by named getters into counters,
 * groups and value bins. Most tests feed the same five samples through add, then query the tree
 * with DN strings through findDN, merge results with applyRollups, or copy and serialize the tree.
 * The helpers build trees from blueprints: a principal Group whose per-principal template is a
 * category Counter, and three one-second time bins whose per-bin template is any Range. The
 * expected counts below follow from those five samples. The last tests run the package's own demo
 * programs and check their file or console output.
 */
package org.dralevik.miles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MilesTest {

    /**
     * Serializable, so trees that hold samples can be written and read in the serialization tests.
     */
    public static class Sample implements Serializable {
        private final String principal;
        private final String category;
        private final Long time;
        private final Double value;
        private final List<String> tags;

        public Sample(String inPrincipal, String inCategory, long inTime, double inValue, String... inTags) {
            principal = inPrincipal;
            category = inCategory;
            time = inTime;
            value = inValue;
            // The tags come from varargs, so a sample built without tags has an empty list and
            // adds nothing to a MultiGroup.
            tags = Arrays.asList(inTags);
        }

        public String getPrincipal() { return principal; }
        public String getCategory() { return category; }
        public Long getTime() { return time; }
        public Double getValue() { return value; }
        public List<String> getTags() { return tags; }
    }

    /** The caller's Activator: activates the same samples for every DN. */
    public static class SampleActivator extends Activator {
        public Collection activate(DN dn) {
            return samples();
        }
    }

    /**
     * This is the binary name of the nested class, with '$', which is the form Class.forName
     * accepts.
     */
    private static final String SAMPLE = "org.dralevik.miles.MilesTest$Sample";

    /**
     * Five samples with categories EDIT three times, VIEW once and null once. Their times 0, 999,
     * 1000, 2999 and 3000 test bin edges. Only alice's two samples carry tags.
     */
    static List<Sample> samples() {
        return Arrays.asList(
            new Sample("alice", "EDIT", 0L, 5.0, "red", "blue"),
            new Sample("alice", "VIEW", 999L, 11.0, "red"),
            new Sample("bob", "EDIT", 1000L, 12.5),
            new Sample("carol", "EDIT", 2999L, 14.0),
            new Sample("bob", null, 3000L, 20.0));
    }

    /**
     * The subject class is the label a DN uses for this level, and groupBy names the Sample getter
     * whose result keys the counts.
     */
    static Counter counter(String inSubjectClass, String inGroupBy) throws Exception {
        Counter counter = new Counter();
        counter.setSubjectClass(inSubjectClass);
        counter.setGroupBy(inGroupBy);
        counter.setSubjectName(SAMPLE);
        return counter;
    }

    /**
     * The blueprint Counter is the template for each principal's range, so every principal gets
     * its own category counts.
     */
    static Group principalsByCategory() throws Exception {
        Group group = new Group();
        group.setSubjectClass("principal");
        group.setGroupBy("getPrincipal");
        group.setSubjectName(SAMPLE);
        group.setBlueprint(counter("category", "getCategory"));
        return group;
    }

    /** The counts of a Counter, by key text. */
    static long count(Range inCounter, String inKey) {
        // Keys are compared as text, so a sample with a null category is found under "null".
        for (Object entry : ((Counter) inCounter).getGroups().entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            if (e.getKey().toString().equals(inKey)) {
                return (Long) e.getValue();
            }
        }
        // A key that is absent counts as 0, which the average-rollup test relies on.
        return 0;
    }

    static void addAll(Range inRange, Collection inSamples) {
        for (Object sample : inSamples) {
            // The boolean from add is ignored here; tests that care collect it themselves.
            inRange.add(sample);
        }
    }

    @Test
    public void counterCountsByKeyAndItsCopyKeepsTheCounts() throws Exception {
        Counter counter = counter("category", "getCategory");
        addAll(counter, samples());
        // EDIT comes from alice, bob and carol, which makes 3; VIEW from alice only; and bob's
        // sample at time 3000 has a null category.
        assertEquals(3, count(counter, "EDIT"));
        assertEquals(1, count(counter, "VIEW"));
        assertEquals(1, count(counter, "null"));
        // deepCopy carries the counts over, not just the configuration.
        assertEquals(3, count(counter.deepCopy(), "EDIT"));
    }

    @Test
    public void groupAnswersADnQueryWithARegex() throws Exception {
        Group group = principalsByCategory();
        addAll(group, samples());
        // Each DN value is a regular expression: "al.*|bob" matches alice and bob but not carol.
        // Each of the two found counters holds one EDIT, so the sum is 2.
        Range found = group.findDN(new DN("principal=al.*|bob,category=EDIT"));
        assertEquals(2, found.size());
        long edits = 0;
        for (Object counter : found) {
            edits += count((Range) counter, "EDIT");
        }
        assertEquals(2, edits);
    }

    @Test
    public void multiGroupHandsOnEveryElementOfTheCollection() throws Exception {
        // Each element of getTags is keyed by its toString. Alice's first sample counts under red
        // and blue, and her second under red, which gives two groups with red holding EDIT 1 and
        // VIEW 1.
        MultiGroup byTag = new MultiGroup();
        byTag.setSubjectName(SAMPLE);
        byTag.setCollectionMembersClassName("java.lang.String");
        byTag.setCollectionGetterName("getTags");
        byTag.setGroupBy("toString");
        byTag.setBlueprint(counter("category", "getCategory"));
        addAll(byTag, samples());
        assertEquals(2, byTag.size());
        Range red = byTag.findMembers("red");
        assertEquals(1, count((Range) red.get(0), "EDIT"));
        assertEquals(1, count((Range) red.get(0), "VIEW"));
        assertEquals(1, count((Range) byTag.findMembers("blue").get(0), "EDIT"));
    }

    @Test
    public void multiplexFeedsEveryMemberAndFindsThemBySubjectClass() throws Exception {
        MultiplexAggregation mux = new MultiplexAggregation();
        // Every member receives every sample, so one counter keys by category and the other by
        // principal over the same five samples.
        mux.setMembers(new ArrayList(Arrays.asList(counter("category", "getCategory"), counter("principal", "getPrincipal"))));
        addAll(mux, samples());
        // findMembers matches the regex against subject classes, so "cat.*" selects only the
        // category counter, which has 3 EDIT.
        Range found = mux.findMembers("cat.*");
        assertEquals(1, found.getMembers().size());
        assertEquals(3, count((Range) found.getMembers().get(0), "EDIT"));
        // Member 1 keys by principal, and bob appears at times 1000 and 3000.
        assertEquals(2, count((Range) mux.getMembers().get(1), "bob"));
    }

    /** Three one-second "period" bins from time 0, each holding a clone of the blueprint. */
    static EquidistantTimeAggregation periods(Range inBlueprint) throws Exception {
        EquidistantTimeAggregation bins = new EquidistantTimeAggregation();
        bins.setSubjectClass("period");
        bins.setGetterName("getTime");
        bins.setSubjectName(SAMPLE);
        bins.setFirst(0L);
        bins.setIncrement(1000L);
        bins.setNumberRanges(3);
        bins.setBlueprint(inBlueprint);
        return bins;
    }

    @Test
    public void timeBinsIncludeTheirLastMillisecond() throws Exception {
        Counter blueprint = counter("category", "getCategory");
        EquidistantTimeAggregation bins = periods(blueprint);
        bins.setBlueprint(blueprint);
        // Setting the blueprint again keeps the same instance rather than a copy.
        assertSame(blueprint, bins.getBlueprint());
        List<Boolean> added = new ArrayList<Boolean>();
        for (Sample sample : samples()) {
            added.add(bins.add(sample));
        }
        assertEquals(Arrays.asList(true, true, true, true, false), added);
        // Bin 0 holds alice's EDIT at 0 and VIEW at 999, which makes 2.
        assertEquals(2, count((Range) ((Range) bins.getMembers().get(0)).getMembers(), "EDIT")
            + count((Range) ((Range) bins.getMembers().get(0)).getMembers(), "VIEW"));

        // The Timestamp text depends on the default time zone, but it is built the same way here.
        // Its dots are escaped because DN values are regular expressions. The bin at 1000 holds
        // bob's single EDIT.
        Range second = bins.findDN(new DN("period=" + new java.sql.Timestamp(1000L).toString().replace(".", "\\.")));
        assertEquals(1, second.size());
        assertEquals(1, count((Range) ((Range) second.get(0)).getMembers(), "EDIT"));
        assertEquals(3, bins.deepCopy().size());
        assertNotNull(bins.shallowCopy().getBlueprint());

        EquidistantTimeAggregation afternoon = new EquidistantTimeAggregation();
        afternoon.setFirstTimestampString("01/01/2005 01:00:00 PM");
        // The 12-hour text with PM is expected to parse to 13:00 local time on the same day,
        // matching the 24-hour parse in the default zone.
        assertEquals(new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm").parse("01/01/2005 13:00").getTime(),
            afternoon.getFirst().longValue());
    }

    /** The counters of a DN query's answer, from each answer bin down to each principal's Counter. */
    static Range countersIn(Range inBin) {
        // A bin's members is the principal Group, and index 0 is the first principal's Counter.
        return (Range) ((Range) inBin.getMembers()).get(0);
    }

    @Test
    public void dnQueriesReachTheCountersBelowTimeBins() throws Exception {
        EquidistantTimeAggregation bins = periods(principalsByCategory());
        addAll(bins, samples());
        // Any period, alice or bob, category EDIT. Bin 0 yields alice's counter with EDIT 1 and
        // VIEW 1, since category filtering picks the counter and leaves its counts whole. Bin 1
        // yields bob's EDIT 1, and bin 2, which holds only carol, yields nothing.
        DN dn = new DN("period=.*,principal=alice|bob,category=EDIT");
        Range found = bins.findDN(dn);
        assertEquals(3, found.size());
        assertEquals(1, count(countersIn((Range) found.get(0)), "EDIT"));
        assertEquals(1, count(countersIn((Range) found.get(0)), "VIEW"));
        assertEquals(1, count(countersIn((Range) found.get(1)), "EDIT"));
        assertEquals(0, ((Range) ((Range) found.get(2)).getMembers()).size());
        assertNotNull(found.getStructure(0));
    }

    @Test
    public void everyMemberOfAnAggregationSeesTheWholeDn() throws Exception {
        MultiplexAggregation mux = new MultiplexAggregation();
        // The two trees are identical but separate, so each member answers the full DN and bob's
        // EDIT appears once in each.
        mux.setMembers(new ArrayList(Arrays.asList(principalsByCategory(), principalsByCategory())));
        addAll(mux, samples());
        DN dn = new DN("principal=bob,category=EDIT");
        Range found = mux.findDN(dn);
        assertEquals(2, found.size());
        for (Object member : found) {
            assertEquals(1, count((Range) ((Range) member).get(0), "EDIT"));
        }
        // getNodeStructure joins the DN's subject classes with commas.
        assertEquals("principal,category", dn.getNodeStructure());
    }

    @Test
    public void doubleBinsAreBuiltOnceAndHoldTheBlueprint() throws Exception {
        EquidistantDoubleAggregation bins = new EquidistantDoubleAggregation();
        bins.setGetterName("getValue");
        bins.setSubjectName(SAMPLE);
        bins.setFirst(10.0);
        bins.setIncrement(2.5);
        bins.setNumberRanges(3);
        // Bins start at 10.0 and are 2.5 wide, each holding a category Counter. The fifth sample,
        // value 20.0, is refused.
        bins.setBlueprint(counter("category", "getCategory"));
        List<Boolean> added = new ArrayList<Boolean>();
        for (Sample sample : samples()) {
            added.add(bins.add(sample));
        }
        assertEquals(Arrays.asList(true, true, true, true, false), added);
        long[] perBin = new long[3];
        for (int idx = 0; idx < 3; idx++) {
            perBin[idx] = ((Range) ((Range) bins.getMembers().get(idx)).getMembers()).size();
        }
        // perBin holds the size of the Counter inside each bin, not the number of samples added to
        // it.
        assertEquals("[1, 2, 1]", Arrays.toString(perBin));
    }

    /** A DynamicRange of "day" ranges holding 2, 1 and 3 plain members. */
    static DynamicRange days() throws Exception {
        DynamicRange days = new DynamicRange();
        days.setSubjectClass("day");
        // The three days hold 2, 1 and 3 members, which the rollup totals below add up.
        String[][] items = { { "a", "b" }, { "c" }, { "d", "e", "f" } };
        for (int idx = 0; idx < items.length; idx++) {
            DynamicRange day = new DynamicRange();
            day.setAggregationName("01/0" + (idx + 1) + "/2005");
            // Each day is inquired through getAggregationName, so a DN on "day" matches the date
            // text set above.
            day.setInquiryMethodName("getAggregationName");
            day.addAll(Arrays.asList(items[idx]));
            days.add(day);
        }
        return days;
    }

    static Range rollup(String inDN) throws Exception {
        return days().findDN(new DN(inDN)).applyRollups();
    }

    @Test
    public void rollupsSumAccumulateAndAverage() throws Exception {
        // A "*" after the subject class sums the matched days into one range: 2 + 1 + 3 = 6, named
        // by the DN pattern.
        Range sum = rollup("day*=01/0[1-3]/2005");
        assertEquals(1, sum.size());
        assertEquals(6, ((Range) sum.get(0)).size());
        assertEquals("01/0[1-3]/2005", ((Range) sum.get(0)).getAggregationName());

        // A "+" accumulates running totals: 2, then 2 + 1 = 3, then 3 + 3 = 6.
        Range running = rollup("day+=01/0[1-3]/2005");
        int[] totals = new int[running.size()];
        for (int idx = 0; idx < totals.length; idx++) {
            totals[idx] = ((Range) running.get(idx)).size();
        }
        assertEquals("[2, 3, 6]", Arrays.toString(totals));

        // A "/" averages: 6 members over 3 days gives 2, named AVG of the days joined by "+".
        Range average = rollup("day/=01/0[1-3]/2005");
        assertEquals(2, ((Range) average.get(0)).size());
        assertEquals("AVG(01/01/2005+01/02/2005+01/03/2005)", ((Range) average.get(0)).getAggregationName());
    }

    @Test
    public void sumAndAverageRollupsOverTimeBinsMergeGroupsAndCounts() throws Exception {
        EquidistantTimeAggregation bins = periods(principalsByCategory());
        addAll(bins, samples());
        // The extra samples put alice's EDITs at 1500 in bin 1 and at 2500 in bin 2.
        bins.add(new Sample("alice", "EDIT", 1500L, 1.0));
        bins.add(new Sample("alice", "EDIT", 2500L, 1.0));
        Range sum = bins.findDN(new DN("period*=.*")).applyRollups();
        assertEquals(1, sum.size());
        Group principals = (Group) ((Range) sum.get(0)).getMembers();
        // The sum merges every bin's principal groups: alice, bob and carol. Bob's null-category
        // sample at 3000 was refused.
        assertEquals(3, principals.getGroups().size());
        Range alice = (Range) principals.findMembers("alice").get(0);
        // Alice's EDITs at 0, 1500 and 2500 sum to 3; her VIEW at 999 gives 1.
        assertEquals(3, count(alice, "EDIT"));
        assertEquals(1, count(alice, "VIEW"));
        assertEquals(1, count((Range) principals.findMembers("carol").get(0), "EDIT"));

        Group average = (Group) ((Range) bins.findDN(new DN("period/=.*")).applyRollups().get(0)).getMembers();
        alice = (Range) average.findMembers("alice").get(0);
        // Averaging over three periods, the test expects 3 / 3 = 1 EDIT, and for VIEW 1 / 3
        // truncated to 0.
        assertEquals(1, count(alice, "EDIT"));
        assertEquals(0, count(alice, "VIEW"));
    }

    @Test
    public void jitRangeActivatesItsDataForEachLookup() throws Exception {
        JITRange jit = new JITRange();
        jit.setBlueprint(principalsByCategory());
        // The activator builds the samples whenever the range needs them, so the JITRange holds no
        // data of its own.
        jit.setActivator(ActivatorFactory.create("org.dralevik.miles.MilesTest$SampleActivator", Sample.class));
        assertFalse(jit.isLeafNode());
        Range alice = jit.findDN(new DN("principal=alice"));
        assertEquals(1, alice.size());
        assertEquals(1, count((Range) alice.get(0), "EDIT"));
        assertEquals(1, count((Range) alice.get(0), "VIEW"));
        // a copy looks up as often as its source
        JITRange copy = (JITRange) jit.deepCopy();
        // Each lookup activates the data again, so the copy answers for alice and for bob.
        assertEquals(1, copy.findDN(new DN("principal=alice")).size());
        assertEquals(1, copy.findDN(new DN("principal=bob")).size());
    }

    @Test
    public void anAggregationSurvivesSerializationWithItsGetter() throws Exception {
        Aggregation byPrincipal = new Aggregation();
        byPrincipal.setGetterName("getPrincipal");
        byPrincipal.setSubjectName(SAMPLE);
        List bins = new ArrayList();
        for (String who : new String[] { "alice", "bob" }) {
            // Each exact-value range admits only samples whose getPrincipal equals its value, so
            // carol's sample matches neither.
            SingleValueRange<String> bin = new SingleValueRange<String>();
            bin.setExactValue(who);
            bin.setMembers(new ArrayList());
            bins.add(bin);
        }
        byPrincipal.setMembers(bins);
        addAll(byPrincipal, samples());
        // shallowCopy keeps the resolved getter.
        assertNotNull(byPrincipal.shallowCopy().getGetter());

        Aggregation read = roundTrip(byPrincipal);
        // After the round trip, the aggregation can still route by getPrincipal, so bob's third
        // sample is accepted. Alice keeps 2 and bob now has 3.
        assertTrue(read.add(new Sample("bob", "EDIT", 1L, 1.0)));
        assertEquals(2, ((Range) read.getMembers().get(0)).size());
        assertEquals(3, ((Range) read.getMembers().get(1)).size());
    }

    /**
     * Writes the tree to a byte array and reads it back, so every object in it must be
     * serializable.
     */
    static <T> T roundTrip(T inTree) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(inTree);
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void timeBinsOfGroupsAndCountersSurviveSerialization() throws Exception {
        EquidistantTimeAggregation bins = periods(principalsByCategory());
        addAll(bins, samples());
        EquidistantTimeAggregation read = roundTrip(bins);
        assertTrue(read.add(new Sample("alice", "EDIT", 500L, 1.0)));
        Group first = (Group) ((Range) read.getMembers().get(0)).getMembers();
        Range alice = (Range) first.findMembers("alice").get(0);
        // The sample added at 500 joins alice's EDIT at 0 in bin 0, which makes 2, while the VIEW
        // at 999 stays 1.
        assertEquals(2, count(alice, "EDIT"));
        assertEquals(1, count(alice, "VIEW"));
        assertEquals(1, count((Range) ((Group) ((Range) read.getMembers().get(2)).getMembers()).findMembers("carol").get(0), "EDIT"));
    }

    /** A range of one exact principal, holding plain String members. */
    static SingleValueRange<String> items(String inWho, String... inItems) {
        SingleValueRange<String> range = new SingleValueRange<String>();
        range.setSubjectClass("item");
        range.setExactValue(inWho);
        // The members are copied into an ArrayList, because Arrays.asList gives a fixed-size list.
        range.setMembers(new ArrayList(Arrays.asList(inItems)));
        return range;
    }

    @Test
    public void dnQueriesDescendThroughAggregationsAndStaticRanges() throws Exception {
        Aggregation byWho = new Aggregation();
        byWho.setSubjectClass("who");
        byWho.setMembers(new ArrayList(Arrays.asList(items("alice", "pen", "ink"), items("bob", "ink"))));
        // The DN skips the unnamed "who" level and filters each principal's items, so bob's range,
        // at index 1, keeps just "ink".
        Range found = byWho.findDN(new DN("item=ink"));
        assertEquals(2, found.getMembers().size());
        assertEquals(Arrays.asList("ink"), ((Range) found.getMembers().get(1)).getMembers());

        StaticRange shelf = new StaticRange();
        shelf.setSubjectClass("shelf");
        // A new StaticRange already has a members list that can be added to.
        shelf.getMembers().add(items("carol", "pen", "cap"));
        Range pens = shelf.findDN(new DN("item=pen"));
        assertEquals(Arrays.asList("pen"), ((Range) pens.getMembers().get(0)).getMembers());
    }

    static EquidistantDoubleAggregation doubleBins(double inFirst) {
        EquidistantDoubleAggregation bins = new EquidistantDoubleAggregation();
        bins.setFirst(inFirst);
        bins.setIncrement(2.5);
        bins.setNumberRanges(3);
        return bins;
    }

    @Test
    public void equalityFollowsEachClassesRules() throws Exception {
        DynamicRange day = new DynamicRange();
        // contains relies on equals, so a range must equal itself.
        assertTrue(new ArrayList<Range>(Arrays.asList(day)).contains(day));
        assertTrue(new java.util.HashSet<Object>(Arrays.asList(new Pair<String, String>("a", "b")))
            .contains(new Pair<String, String>("a", "b")));
        // Double bins with the same first value, increment and count are equal, while a different
        // first value makes them unequal.
        assertTrue(doubleBins(10.0).equals(doubleBins(10.0)));
        assertFalse(doubleBins(10.0).equals(doubleBins(20.0)));
    }

    @Test
    public void copiesKeepTheirMembersAndTheirContract() throws Exception {
        StaticRange shelf = new StaticRange();
        shelf.getMembers().add(items("carol", "pen"));
        shelf.getMembers().add("label");
        // The clone keeps member order, including a plain String next to a range.
        assertEquals("label", ((StaticRange) shelf.clone()).getMembers().get(1));
        DynamicRange empty = new DynamicRange();
        empty.setMembers(null);
        // Copying a range whose members were set to null gives an empty list.
        assertEquals(0, new ArrayList<Object>(empty).size());
    }

    @Test
    public void dnQueriesAndAddsPassOverWhatIsMissing() throws Exception {
        SingleValueRange<String> leaf = new SingleValueRange<String>();
        leaf.setSubjectClass("who");
        leaf.setMembers(null);
        // A range with null members answers a query with an empty result.
        assertEquals(0, leaf.findDN(new DN("item=ink")).size());

        Aggregation noGetter = new Aggregation();
        noGetter.setMembers(new ArrayList(Arrays.asList(items("alice"))));
        // Without a getter name, the aggregation cannot route a sample, so add returns false.
        assertFalse(noGetter.add(samples().get(0)));
    }

    @Test
    public void rangeFactoryBuildsOnlyRanges() throws Exception {
        assertTrue(RangeFactory.createRange("org.dralevik.miles.Counter") instanceof Counter);
        try {
            RangeFactory.createRange("java.lang.String");
            throw new AssertionError("no AggregationException");
        } catch (AggregationException expected) {
            // RangeFactory refuses a class that is not a Range, and names both classes in the
            // message.
            assertEquals("java.lang.String must be a subclass of org.dralevik.miles.Range", expected.getMessage());
        }
    }

    @Test
    public void dnParsesAndExpandsWeeksAndMonths() throws Exception {
        DN dn = new DN("principal=alice,week*=07/30/2007");
        // The "*" is dropped from the structure, which lists plain subject classes.
        assertEquals("principal,week", dn.getNodeStructure());
        // poll removes the principal node, so peek returns the week node.
        dn.poll();
        DNNode<String, String> week = dn.peek();
        assertTrue(week.isLhsRollup());
        // A week rollup expands to seven dates joined by '|', running past the end of July.
        assertEquals("07/30/2007|07/31/2007|08/01/2007|08/02/2007|08/03/2007|08/04/2007|08/05/2007",
            week.expandRollupToken(week.RHS));
        DNNode<String, String> month = new DNNode<String, String>("month*", "02/2008");
        // February 2008 has 29 days.
        assertEquals(29, month.expandRollupToken("02/2008").split("\\|").length);
        try {
            new DN("principal");
            throw new AssertionError("no AggregationException");
        } catch (AggregationException expected) {
            assertTrue(expected.getMessage().contains("missing '='"));
        }
    }

    @Test
    public void primaryKeysWithANullColumnAreEqual() throws Exception {
        // The key is built from principal and category only, so the different times and values
        // don't matter, and two null categories compare equal.
        List<String> getters = Arrays.asList("getPrincipal", "getCategory");
        PrimaryKey first = new PrimaryKey(new Sample("bob", null, 0L, 0.0), getters);
        PrimaryKey second = new PrimaryKey(new Sample("bob", null, 9L, 9.0), getters);
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
        // The key's text joins the getter results with '/', and a null is shown as "null".
        assertEquals("bob/null", first.toString());
        assertFalse(first.equals(new PrimaryKey(new Sample("bob", "EDIT", 0L, 0.0), getters)));
    }

    @Test
    public void aggregationTestWritesCountsAddingUpTo1000() throws Exception {
        AggregationTest.main(new String[0]);
        Element answer = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new java.io.File("c:/tmp/answer.xml")).getDocumentElement();
        // AggregationTest.main writes its answer file, expected to hold 12 binary-range elements.
        assertEquals(12, answer.getElementsByTagName("binary-range").getLength());
        NodeList values = answer.getElementsByTagName("value");
        long total = 0;
        for (int idx = 0; idx < values.getLength(); idx++) {
            String count = ((Element) values.item(idx)).getAttribute("value");
            // getAttribute returns "" for an absent attribute, which counts as 0 so the total of
            // 1000 still parses.
            total += count.length() == 0 ? 0 : Long.parseLong(count);
        }
        assertEquals(1000, total);
    }

    /**
     * Runs a program with System.out redirected to a buffer, and restores the stream in finally
     * even if the program throws.
     */
    private static String printed(Runnable inProgram) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            inProgram.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void testPrimaryKeyAndTestDNPrintTheirResults() {
        assertTrue(printed(() -> TestPrimaryKey.main(new String[0])).contains("obj1 == obj1 ? true"));
        assertTrue(printed(() -> TestDN.main(new String[0])).contains("[clone]week==>01/25/2006:  false:null"));
        assertTrue(printed(() -> TestDN.main(new String[] { "principal=alice|bob,day*=01/02/2005" }))
            .contains("[clone]day==>01/02/2005:  true:day*"));
    }
}
