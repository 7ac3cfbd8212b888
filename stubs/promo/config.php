8 com.ixravio.zhouyu
title:More Games
desc:Try our other games!
url:http://apps.promo.example/list
