package de.ixnovo.kondad2.server.services.lizenzService;

import static org.junit.jupiter.api.Assertions.assertFalse;

import de.ixnovo.kondad2.pojo.LizenzV2Feature;
import de.ixnovo.kondad2.server.ServiceTestBase;

import org.junit.jupiter.api.Test;

class LizenzServiceTest extends ServiceTestBase {

	@Test
	void keinFeatureIstLizenziert() throws Exception {
		assertFalse(sp.getLizenzService().isFeatureLizensiert(mandant, LizenzV2Feature.FAELLE));
	}
}
