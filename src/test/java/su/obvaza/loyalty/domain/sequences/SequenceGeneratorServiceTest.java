/*
 * Checks two things about named sequences. A sequence counts up from 1, by one per call. The
 * three-argument form starts above a code already stored in the given field of the given entity,
 * then carries on as the same sequence.
 */
package su.obvaza.loyalty.domain.sequences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.DiscountCampaign;

/**
 * Именованные последовательности.
 */
public class SequenceGeneratorServiceTest {

    @Test
    public void sequenceHandsOutIncreasingIdsAcrossCalls() {
        SequenceGeneratorService sequences = TestApp.bean(SequenceGeneratorService.class);
        // A random name means the sequence does not exist yet, so it must start at 1.
        String name = "TEST_SEQ_" + UUID.randomUUID();
        assertEquals(Integer.valueOf(1), sequences.generateSequence(name));
        assertEquals(Integer.valueOf(2), sequences.generateSequence(name));
        assertEquals(Integer.valueOf(3), sequences.generateSequence(name));
    }

    @Test
    public void threeArgumentFormSeedsFromEntityField() {
        SequenceGeneratorService sequences = TestApp.bean(SequenceGeneratorService.class);
        MongoTemplate mongo = TestApp.bean(MongoTemplate.class);
        // A code between 1.5 and about 1.501 billion sits far above ordinary codes yet below
        // Integer.MAX_VALUE (about 2.147 billion), so first + 2 cannot overflow.
        int taken = 1_500_000_000 + ThreadLocalRandom.current().nextInt(1_000_000);
        DiscountCampaign campaign = new DiscountCampaign();
        campaign.setId("sequence-" + UUID.randomUUID());
        campaign.setCode(String.valueOf(taken));
        mongo.save(campaign);
        try {
            String name = "TEST_CODE_SEQ_" + UUID.randomUUID();
            int first = sequences.generateSequence(name, "code", DiscountCampaign.class);
            assertTrue(first + " must be above the taken code " + taken, first > taken);
            assertEquals(Integer.valueOf(first + 1), sequences.generateSequence(name, "code", DiscountCampaign.class));
            // The two-argument call continues the same counter that the seeded calls set up.
            assertEquals(Integer.valueOf(first + 2), sequences.generateSequence(name));
        } finally {
            // Removed in finally, so the large code does not stay in the collection when an
            // assertion fails.
            mongo.remove(campaign);
        }
    }
}
