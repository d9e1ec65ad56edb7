/*
 * Sets up the general property section for a Gloop service, backed by a
 * GloopServicePropertySource. It builds its title the same way as the comments section: the
 * namespace-stripped name plus an icon by service kind.
 */
package io.toro.coder.gloop.ui.serviceviewer.property;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.model.AbstractGloopServiceObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.ui.property.AbstractPropertyGeneralSection;
import io.toro.coder.gloop.ui.property.GloopPropertySource;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.gloop.service.sql.CustomSqlService;

import org.eclipse.swt.custom.CLabel;

public class GloopServiceGeneralSection extends AbstractPropertyGeneralSection<AbstractGloopServiceObservable<?>> {

    @Override
    protected GloopPropertySource<AbstractGloopServiceObservable<?>> makePropertySource() {
        // Returns a new property source on each call.
        return new GloopServicePropertySource();
    }

    @Override
    protected void setTitle(CLabel titleLbl, AbstractGloopServiceObservable<?> gloopService) {
        titleLbl.setText(CoderResourceUtil.getNameFromNamespace(gloopService.getName()));

        // The observable type is checked before the wrapped service, so a GloopServiceObservable
        // always gets GLOOP. Kinds matching neither check keep their current image.
        if (gloopService instanceof GloopServiceObservable) {
            titleLbl.setImage(CoderUIPlugin.getImage(Images.GLOOP));

        } else if (gloopService.getGloopService() instanceof CustomSqlService) {
            titleLbl.setImage(CoderUIPlugin.getImage(Images.GLOOP_SQL));
        }
    }
}
